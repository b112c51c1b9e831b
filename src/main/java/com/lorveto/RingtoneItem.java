/*
 * Holds one ringtone row's title, info text, asset path and State; each State carries a fixed
 * integer: 0 for unlocked, 1 for locked and 2 for a native-ad row.
 */
package com.lorveto;

public class RingtoneItem {
    String title;
    String info;
    String resource;
    State state;

    public enum State {
        UNLOCKED(0), LOCKED(1),NATIVE_AD(2) ;
        private final int state;

        State(int state) {
            this.state = state;
        }

        public int getValue() {
            return this.state;
        }
    }

    RingtoneItem(String mTitle, String mInfo, String mResource, State mState) {
        this.title = mTitle;
        this.info = mInfo;
        this.state = mState;
        this.resource = mResource;
    }

}

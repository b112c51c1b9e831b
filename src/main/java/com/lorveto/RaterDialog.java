package com.lorveto;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 *Use method show() to show the dialog only if it is  necessary based on the number of launches as well as on when it is the first time for the dialog to be shown..<br/>
 *Use also method isAlreadyShown() to know if the rater has been disabled<br/><br/>
 *<br/>
 *Call show() only on your leaf activities, that is, activities that represent the final stage of user navigation flow and that have no other activities that they can branch to.<br/><br/>
 *<i>The activities may be closed and relaunched. For this reason, preference data is saved across launches.
 *Each activity can pass its SharedPreferences object to the Rater so it can perform load/save operations.</i><br/><br/>   
 */

public class RaterDialog extends Dialog implements android.view.View.OnClickListener {
	private static final String ACTIONS = "APP_RATER_ACTIONS";
	private static final String LAST_PROMPT = "APP_RATER_LAST_PROMPT";
	private static final String SHOW_FIRST_TIME = "APP_RATER_SHOW_FIRST_TIME";
	public static final String DISABLED = "APP_RATER_DISABLED";
	private static final String PREF_NAME = "APP_RATER_SHARED_PREFS";
	public static final String LOG_TAG = "RaterDialog";

	Context context;
	LinearLayout llButtons;
	TextView btnYes, btnNo, txtMessage;
	RatingBar ratingBar;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	String feedbackMail;
	long MILLISEC_TO_PROMPT = 86400000L;// one day
	public int ACTIONS_TO_PROMPT = 1;
	public int MIN_STARS_FOR_RATE = 4; 

	// below default messages. they can be overridden through the long constructor

	String RATER_RATE_POPUP_MSG = "How much do you like this app?";
	String RATER_FEEDBACK_POPUP_MSG = "Tell us what you don't like and we will fix it!";
	String RATER_FEEDBACK_YES = "Send feedback";
	String RATER_FEEDBACK_NO = "Cancel";
	String RATER_FEEDBACK_SUBJECT = ""
			+ (getContext().getResources()
					.getIdentifier("app_name", "string", getContext().getPackageName()) == 0 ? getContext()
					.getPackageName() : getContext().getResources().getString(
					getContext().getResources().getIdentifier("app_name", "string",
							getContext().getPackageName())))
			+ " feedback";
	String RATER_FEEDBACK_DIALOG_SUBJECT = "Send feedback Via:";
	String RATER_ERROR_MSG = "Error while rating this app, please try again later!";
	String RATER_FEEDBACK_ERROR = "There are no email clients installed.";
	String RATER_WRITE_FEEDBACK = "erase this colored text and write your feedback";

	String feedbackPopupMessage, feedbackPopupYesButton, feedbackPopupNoButton, writeFeedbackText, feedbackSubject,
			ratePopupMessage, feedbackDialogSubject, feedBackError, ratingError;

	/**
	 * <li/>param context
	 * <li/>param sharedPreferences
	 * <li/>param hours_until_prompt: the hours to wait from the last prompt to show the rater again
	 * <li/>param launches_until_prompt: number of launches/interactions of the user with the app before showing the rater popup
	 * <li/>param minStarsForRatePrompt: minimum number of stars that opens the store page; fewer stars prompt for feedback
	 * <li/>param feedbackMail: address the feedback is sent to. if set to nothing or null, user will not be prompted if stars are less than minStarsForRatePrompt
	 * <li/>param resetOnUpgrade: if app has been updated then reset the prompt popup logic
	 * 
	 */
	public RaterDialog(Context context, SharedPreferences sharedPreferences, float hours_until_prompt,
			int launches_until_prompt, int minStarsForRatePrompt, String feedbackMail,
			boolean resetOnUpgrade) {
		// Dialog setup needs a real Context, so the superclass call comes first; the
		// RATER_FEEDBACK_SUBJECT initializer calls getContext() and can run only after this.
		super(context);
		this.context = context;
		if (sharedPreferences != null)
			this.sharedPreferences = sharedPreferences;
		else
			this.sharedPreferences = this.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// One editor serves every later write; apply() and commit() on it persist whatever has
		// been queued so far.
		this.editor = this.sharedPreferences.edit();

		if (resetOnUpgrade) {
			// The stored version is compared against a fixed 11, so the reset only happens once
			// per device, until that constant is raised. The first run with resetOnUpgrade also
			// takes this branch, since the default is 1.
			if (this.sharedPreferences.getInt("versionCode", 1) < 11) {
				editor.putInt("versionCode", 11).apply(); // Don't forget to set this as your current version code !
				editor.putBoolean(DISABLED, false).apply();
				editor.putBoolean(SHOW_FIRST_TIME, true).apply();
			}
		}

		// A disabled rater returns before the timing, thresholds, mail address and texts are set.
		// Those fields keep their defaults and the text fields stay null, so show() must keep
		// checking DISABLED before any of them are used.
		if (this.sharedPreferences.getBoolean(DISABLED, false))
			return;

		// The value is taken as hours: 24 gives 24*60*60*1000 = 86,400,000 ms, the one-day
		// default. A fraction such as 0.5 gives 1,800,000 ms.
		MILLISEC_TO_PROMPT = (long) (hours_until_prompt * 60 * 60 * 1000);
		ACTIONS_TO_PROMPT = launches_until_prompt;
		MIN_STARS_FOR_RATE = minStarsForRatePrompt;
		this.feedbackMail = feedbackMail;

		setCanceledOnTouchOutside(false);

		feedbackPopupMessage = RATER_FEEDBACK_POPUP_MSG;
		feedbackPopupNoButton = RATER_FEEDBACK_NO;
		feedbackPopupYesButton = RATER_FEEDBACK_YES;
		writeFeedbackText = RATER_WRITE_FEEDBACK;
		feedbackSubject = RATER_FEEDBACK_SUBJECT;
		ratePopupMessage = RATER_RATE_POPUP_MSG;
		feedbackDialogSubject = RATER_FEEDBACK_DIALOG_SUBJECT;
		feedBackError = RATER_FEEDBACK_ERROR;
		ratingError = RATER_ERROR_MSG;

	}
	
	public boolean isAlreadyShown(){
		return this.sharedPreferences.getBoolean(DISABLED, false);
	}

	public RaterDialog(Context context, SharedPreferences sharedPreferences, float hours_until_prompt,
			int launches_until_prompt, int minStarsForRatePrompt, String RATE_POPUP_MSG, String ERROR_MSG,
			String FEEDBACK_SUBJECT, String FEEDBACK_MAIL, String FEEDBACK_POPUP_MSG, String FEEDBACK_DIALOG_SUBJECT,
			String FEEDBACK_YES, String FEEDBACK_NO, String WRITE_YOUR_FEEDBACK, String noEmailClientFound,
			boolean resetOnUpgrade) {
		this(context, sharedPreferences, hours_until_prompt, launches_until_prompt, minStarsForRatePrompt,
				FEEDBACK_MAIL, resetOnUpgrade);
		// Each override is applied only when non-null and non-empty; otherwise the default set by
		// the chained constructor stays.
		if (FEEDBACK_POPUP_MSG != null && !FEEDBACK_POPUP_MSG.equalsIgnoreCase(""))
			feedbackPopupMessage = FEEDBACK_POPUP_MSG;
		if (FEEDBACK_NO != null && !FEEDBACK_NO.equalsIgnoreCase(""))
			feedbackPopupNoButton = FEEDBACK_NO;
		if (FEEDBACK_YES != null && !FEEDBACK_YES.equalsIgnoreCase(""))
			feedbackPopupYesButton = FEEDBACK_YES;
		if (WRITE_YOUR_FEEDBACK != null && !WRITE_YOUR_FEEDBACK.equalsIgnoreCase(""))
			writeFeedbackText = WRITE_YOUR_FEEDBACK;
		if (FEEDBACK_SUBJECT != null && !FEEDBACK_SUBJECT.equalsIgnoreCase(""))
			feedbackSubject = FEEDBACK_SUBJECT;
		if (RATE_POPUP_MSG != null && !RATE_POPUP_MSG.equalsIgnoreCase(""))
			ratePopupMessage = RATE_POPUP_MSG;
		if (FEEDBACK_DIALOG_SUBJECT != null && !FEEDBACK_DIALOG_SUBJECT.equalsIgnoreCase(""))
			feedbackDialogSubject = FEEDBACK_DIALOG_SUBJECT;
		if (noEmailClientFound != null && !noEmailClientFound.equalsIgnoreCase(""))
			feedBackError = noEmailClientFound;
		if (ERROR_MSG != null && !ERROR_MSG.equalsIgnoreCase(""))
			ratingError = ERROR_MSG;

	}

	/**
	 * Every branch that shows feedback or dismisses is driven from here. A rating at or above
	 * MIN_STARS_FOR_RATE goes to the store page, and anything lower switches the same dialog into
	 * the feedback prompt.
	 */
	void ratingChanged(int stars) {
		if (stars >= MIN_STARS_FOR_RATE) {
			// The rater is disabled only if some app accepted the store intent. If it failed, the
			// user can be asked again later.
			if (handleRating(getContext()) > 0)
				editor.putBoolean(DISABLED, true).apply();
			dismiss();
		} else { // less stars than. prompt feedback
			// A low rating disables the rater before any feedback choice, so Cancel or a failed
			// mail still counts as answered.
			editor.putBoolean(DISABLED, true).apply();
			// Without a feedback address, the feedback stage is skipped entirely.
			if (feedbackMail == null || feedbackMail.equalsIgnoreCase("")) {
				dismiss();
			} else {
				txtMessage.setText(feedbackPopupMessage);
				ratingBar.setVisibility(View.GONE);
				llButtons.setVisibility(View.VISIBLE);
				btnYes.setText(feedbackPopupYesButton);
				btnNo.setText(feedbackPopupNoButton);
				btnNo.setOnClickListener(this);
				btnYes.setOnClickListener(this);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.rater_dialog_layout);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		llButtons = findViewById(R.id.llButtons);
		ratingBar = findViewById(R.id.ratingBar);
		txtMessage = findViewById(R.id.txtMessage);
		btnYes = findViewById(R.id.btnYes);
		btnNo = findViewById(R.id.btnNo);

		txtMessage.setText(ratePopupMessage);
		double screenSizeInches = getScreenSizeInInches(getContext());

		int buttonTextSize = screenSizeInches >= 10 ? 40 : (screenSizeInches >= 6 ? 30 : 20); // font buttons
		int messageTextSize = screenSizeInches >= 10 ? 45 : (screenSizeInches >= 6 ? 35 : 25); // font dialog text

		btnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
		btnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
		txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);

		// Returning true consumes every event, so the bar's own rating logic never runs. Stars are
		// computed here instead, and the choice is committed on finger-up.
		ratingBar.setOnTouchListener(new View.OnTouchListener() {// you need to do this to customize touch feedback !!
					int stars = 5;// stars picked on the last ACTION_DOWN

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							// The value used is the one picked on the last ACTION_DOWN; if no down
							// arrived, it starts at 5.
							ratingChanged(stars);
							view.setPressed(false);
						}
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							// The touch position maps to 1..5: x = 0.5·width gives (int)(2.5)+1 =
							// 3. A touch at the right edge or beyond can yield 6, and a negative x
							// can yield 0 or less.
							stars = (int) ((motionEvent.getX() / ratingBar.getWidth()) * 5.0f) + 1;
							ratingBar.setStepSize(1.0f);
							ratingBar.setRating(stars);
							ratingBar.setProgress(stars);
						}
						if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
							view.setPressed(false);
						}
						return true;
					}
				});

		//get color from xml, hardcoded defaults otherwise
		int RATER_BGD_COLOR = getContext().getResources().getIdentifier("raterBgdColor", "color",
				this.context.getPackageName()) == 0 ? Color.parseColor("#ff9F5412") : getContext().getResources()
				.getColor(
						getContext().getResources().getIdentifier("raterBgdColor", "color", context.getPackageName()));
		txtMessage.setTextColor(getContext().getResources().getIdentifier("raterMessageTextColor", "color",
						this.context.getPackageName()) == 0 ? Color.parseColor("#ffffffff") : getContext()
						.getResources().getColor(
								getContext().getResources().getIdentifier("raterMessageTextColor", "color",
										context.getPackageName())));

		int RATER_BUTTON_TEXT_COLOR = getContext().getResources().getIdentifier("raterButtonsTextColor", "color",
				this.context.getPackageName()) == 0 ? Color.parseColor("#ffffffff") : getContext().getResources()
				.getColor(
						getContext().getResources().getIdentifier("raterButtonsTextColor", "color",
								context.getPackageName()));

		int RATER_BUTTON_BGD_COLOR = getContext().getResources().getIdentifier("raterButtonsBgdColor", "color",
				this.context.getPackageName()) == 0 ? Color.parseColor("#ffF3BD49") : getContext().getResources()
				.getColor(
						getContext().getResources().getIdentifier("raterButtonsBgdColor", "color",
								context.getPackageName()));
		btnYes.setTextColor(RATER_BUTTON_TEXT_COLOR);
		btnNo.setTextColor(RATER_BUTTON_TEXT_COLOR);
		btnYes.setBackgroundColor(RATER_BUTTON_BGD_COLOR);
		btnNo.setBackgroundColor(RATER_BUTTON_BGD_COLOR);
		//get color from xml-end
		// rounded, stroked background of the dialog
		GradientDrawable border = new GradientDrawable();
		border.setShape(GradientDrawable.RECTANGLE);
		border.setColor(RATER_BGD_COLOR);
		border.setCornerRadius(10);
		// The stroke width is 3dp, converted to pixels for the current density.
		border.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				this.getContext().getResources().getDisplayMetrics()), getContext().getResources().getIdentifier(
				"raterBgdStrokeColor", "color", this.context.getPackageName()) == 0 ? Color.parseColor("#ff462604")
				: this.getContext().getResources().getColor(
						getContext().getResources().getIdentifier("raterBgdStrokeColor", "color",
								this.context.getPackageName())));
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getContext()
				.getResources().getDisplayMetrics());
		findViewById(R.id.raterRoot).setPadding(padding, padding, padding, padding);
		findViewById(R.id.raterRoot).setBackgroundDrawable(border);

	}

	/**
	 * Each call counts as one action. The dialog appears only after ACTIONS_TO_PROMPT actions and,
	 * after the first prompt, only when MILLISEC_TO_PROMPT has passed since the last one. Both
	 * paths that show it reset the counter and record the time.
	 */
	@Override
	public void show() {
		if (sharedPreferences.getBoolean(DISABLED, false))
			return;
		int actions = sharedPreferences.getInt(ACTIONS, 0) + 1;
		// commit() writes synchronously, so the count is stored even if the process ends right
		// after.
		editor.putInt(ACTIONS, actions).commit();
		long launch_timeNow = System.currentTimeMillis();
		long lastPromptTime = sharedPreferences.getLong(LAST_PROMPT, 0);

		if (actions >= ACTIONS_TO_PROMPT) { // multi launch provided
			// The first prompt ignores the time limit and depends only on the action count.
			if (sharedPreferences.getBoolean(SHOW_FIRST_TIME, true)) {// if show_first_one
				editor.putBoolean(SHOW_FIRST_TIME, false).putInt(ACTIONS, 0)
						.putLong(LAST_PROMPT, System.currentTimeMillis()).apply();
				super.show();
			} else {// next rounds check the time limit
				// lastPromptTime defaults to 0 when missing, which makes this condition true at
				// once.
				if (launch_timeNow > lastPromptTime + MILLISEC_TO_PROMPT) {
					editor.putInt(ACTIONS, 0).putLong(LAST_PROMPT, System.currentTimeMillis()).apply();
					super.show();
				}
			}
		} else {
			editor.putInt(ACTIONS, actions).apply();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Opens app page in Android Market
	 * 
	 * @param context
	 * @returns -1 if no app could open the page, otherwise 1
	 */
	private int handleRating(Context context) {
		// The function returns 1 if either the market URI or the web URL could be opened, and -1
		// after showing ratingError.
		int res = 1;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			context.startActivity(i);

		} catch (ActivityNotFoundException e1) {
			try { // fallback to browser in case there is no Market installed
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
				context.startActivity(i);
			} catch (Exception e) {
				Toast.makeText(context, ratingError, Toast.LENGTH_SHORT).show();
				res = -1;
			}
		}
		return res;
	}

	public int handleFeedback() {
		// The mail address goes into the URI without encoding. ACTION_SENDTO limits the choices to
		// apps that handle mailto.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackMail));
		intent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
		intent.putExtra(
				Intent.EXTRA_TEXT,
				Html.fromHtml("<font color='red'>" + writeFeedbackText + "</font>"
						+ "<br>_______________________________________________________________<br><br>"
						+ "Device:<br>" + getDeviceName() + "<br>" + "Android API:<br>" + getAndroidVersion()));
		int res = 1;
		try {
			getContext().startActivity(Intent.createChooser(intent, feedbackDialogSubject));
		} catch (Exception e) {
			Toast.makeText(context, feedBackError, Toast.LENGTH_SHORT).show();
			res = -1;
		}
		return res;
	}

	public String getAndroidVersion() {
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		return sdkVersion + " (" + release + ")";
	}

	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// This avoids repeating the maker when the model name already starts with it; the check is
		// case-sensitive.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// btnNo only closes the dialog. DISABLED was already set when the feedback stage opened.
		if (id == R.id.btnNo) {
			dismiss();
		} else if (id == R.id.btnYes) {
			if (handleFeedback() > 0)
				editor.putBoolean(DISABLED, true).apply();
			dismiss();
		}

	}

	/**
	 * This gives the diagonal in inches from pixels and densityDpi. 1080×1920 at 480 dpi gives
	 * sqrt(2.25²+4²) ≈ 4.59, which sets the smallest font tier in onCreate.
	 */
	public static double getScreenSizeInInches(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int den = metrics.densityDpi;

		double wi = (double) width / den;
		double hi = (double) height / den;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
		return Math.sqrt(x + y);
	}

}

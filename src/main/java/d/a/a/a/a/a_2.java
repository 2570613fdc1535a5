/*
 * Holds int constants; all except one are compile-time constants, so code that reads them in other
 * classes gets the number copied in.
 */
package d.a.a.a.a;

public final class a_2{
	
	/**
	 * Values run consecutively from 2131165295 to 2131165312, then 2131165320 and 2131165321.
	 */
	public static final int common_google_signin_btn_icon_dark=2131165295;
	public static final int common_google_signin_btn_icon_dark_focused=2131165296;
	public static final int common_google_signin_btn_icon_dark_normal=2131165297;
	public static final int common_google_signin_btn_icon_dark_normal_background=2131165298;
	public static final int common_google_signin_btn_icon_disabled=2131165299;
	public static final int common_google_signin_btn_icon_light=2131165300;
	public static final int common_google_signin_btn_icon_light_focused=2131165301;
	public static final int common_google_signin_btn_icon_light_normal=2131165302;
	public static final int common_google_signin_btn_icon_light_normal_background=2131165303;
	public static final int common_google_signin_btn_text_dark=2131165304;
	public static final int common_google_signin_btn_text_dark_focused=2131165305;
	public static final int common_google_signin_btn_text_dark_normal=2131165306;
	public static final int common_google_signin_btn_text_dark_normal_background=2131165307;
	public static final int common_google_signin_btn_text_disabled=2131165308;
	public static final int common_google_signin_btn_text_light=2131165309;
	public static final int common_google_signin_btn_text_light_focused=2131165310;
	public static final int common_google_signin_btn_text_light_normal=2131165311;
	public static final int common_google_signin_btn_text_light_normal_background=2131165312;
	public static final int googleg_disabled_color_18=2131165320;
	public static final int googleg_standard_color_18=2131165321;
	/**
	 * A blank final set in the static block is not a compile-time constant, so other classes read
	 * this field at run time, and reading it triggers class initialization.
	 */
	public static final int common_full_open_on_phone;
	
	static {
		// Java requires a blank static final to be assigned exactly once, here in the static
		// initializer.
		common_full_open_on_phone = 2131165294;
	}
}

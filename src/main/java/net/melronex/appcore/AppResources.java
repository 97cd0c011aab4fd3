package net.melronex.appcore;

import net.melronex.cuorenostro.R;

/**
 * Resource ids read by the appcore classes: the entries of the app's R, under appcore's names
 */
public final class AppResources
{
	public static final class LayoutIds
	{
		public static final int activity_credits = R.layout.activity_credits;
		public static final int activity_credits_contact = R.layout.activity_credits_contact;
		public static final int activity_picture_slider = R.layout.activity_picture_slider;
		public static final int picture_slider_page = R.layout.picture_slider_page;
	}

	public static final class StringIds
	{
		public static final int app_name = R.string.app_name;
		public static final int connector_fileDownloadError = R.string.connector_fileDownloadError;
		public static final int connector_noJson = R.string.connector_noJson;
		public static final int connector_notInitialized = R.string.connector_notInitialized;
		public static final int connector_requestError = R.string.connector_requestError;
		public static final int credits_form_enterMessage = R.string.credits_form_enterMessage;
		public static final int credits_form_enterValidEmail = R.string.credits_form_enterValidEmail;
		public static final int credits_form_messageSent = R.string.credits_form_messageSent;
		public static final int label_ok = R.string.label_ok;
	}

	public static final class StyleableIds
	{
		public static final int[] LoadingImageView = R.styleable.LoadingImageView;
		public static final int LoadingImageView_android_scaleType = R.styleable.LoadingImageView_android_scaleType;
		public static final int LoadingImageView_cornerRadius = R.styleable.LoadingImageView_cornerRadius;
		public static final int LoadingImageView_cornerRadiusBottomLeft = R.styleable.LoadingImageView_cornerRadiusBottomLeft;
		public static final int LoadingImageView_cornerRadiusBottomRight = R.styleable.LoadingImageView_cornerRadiusBottomRight;
		public static final int LoadingImageView_cornerRadiusTopLeft = R.styleable.LoadingImageView_cornerRadiusTopLeft;
		public static final int LoadingImageView_cornerRadiusTopRight = R.styleable.LoadingImageView_cornerRadiusTopRight;
		public static final int LoadingImageView_ratio = R.styleable.LoadingImageView_ratio;
		public static final int LoadingImageView_ratioForceVertical = R.styleable.LoadingImageView_ratioForceVertical;
		public static final int LoadingImageView_useImageView = R.styleable.LoadingImageView_useImageView;
		public static final int LoadingImageView_zoomable = R.styleable.LoadingImageView_zoomable;

		public static final int[] MaxWidthLinearLayout = R.styleable.MaxWidthLinearLayout;
		public static final int MaxWidthLinearLayout_android_maxHeight = R.styleable.MaxWidthLinearLayout_android_maxHeight;
		public static final int MaxWidthLinearLayout_android_maxWidth = R.styleable.MaxWidthLinearLayout_android_maxWidth;
		public static final int MaxWidthLinearLayout_relativeHeight = R.styleable.MaxWidthLinearLayout_relativeHeight;
		public static final int MaxWidthLinearLayout_relativeWidth = R.styleable.MaxWidthLinearLayout_relativeWidth;

		public static final int[] RoundedImageView = R.styleable.RoundedImageView;
		public static final int RoundedImageView_cornerRadius = R.styleable.RoundedImageView_cornerRadius;
		public static final int RoundedImageView_cornerRadiusBottomLeft = R.styleable.RoundedImageView_cornerRadiusBottomLeft;
		public static final int RoundedImageView_cornerRadiusBottomRight = R.styleable.RoundedImageView_cornerRadiusBottomRight;
		public static final int RoundedImageView_cornerRadiusTopLeft = R.styleable.RoundedImageView_cornerRadiusTopLeft;
		public static final int RoundedImageView_cornerRadiusTopRight = R.styleable.RoundedImageView_cornerRadiusTopRight;
	}

	public static final class ViewIds
	{
		public static final int credits_form_email = R.id.credits_form_email;
		public static final int credits_form_send = R.id.credits_form_send;
		public static final int credits_form_text = R.id.credits_form_text;
		public static final int picture_slider_pager = R.id.picture_slider_pager;
	}
}

/*
 * Shows the details of the place held in ContactCache's currentUser: a header image, an icon,
 * name, category, address, text, contact buttons, a picture gallery and a video gallery. onCreate
 * reads the place, fills the views, removes views for empty fields and builds the parallel URL and
 * date lists that both pager adapters and both click listeners index by view tag. A picture tap
 * opens PictureSliderActivity with the whole list. A video tap hides the content and plays the
 * video in an overlay, which onBackPressed and the error listener undo. Sharing inserts the main
 * image into MediaStore before opening a chooser with request code 13, and onActivityResult
 * deletes that image afterwards.
 */
package net.melronex.cuorenostro.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.activity.PictureSliderActivity;
import net.melronex.appcore.ui.view.CustomVideoView;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.cuorenostro.R;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.model.Category;
import net.melronex.cuorenostro.data.model.Place;
import net.melronex.cuorenostro.ui.view.LoadingView;

public class UserActivity extends BaseActivity {
    private FrameLayout holderLayout;
    private LoadingView loadingView;
    private Place place;
    private LoadingImageView mainImage;
    /**
     * Index 0 is always the main image URL, even when empty, and the extra image URLs follow it;
     * pictureDates runs parallel, with one date per URL.
     */
    private ArrayList<String> pictureUrls;
    private ViewPager pictureGallery;
    private TextView descriptionView;
    /**
     * Video lists run parallel: videoUrls[i] is played, videoThumbUrls[i] is its page thumbnail
     * and videoDates[i] goes to the thumbnail loader.
     */
    private ViewPager videoGallery;
    private ArrayList<String> videoUrls;
    private ArrayList<String> videoThumbUrls;
    private ArrayList<Date> pictureDates;
    private ArrayList<Date> videoDates;
    /**
     * videoHolder and videoView are looked up only when the place has a video, so both stay null
     * otherwise; onBackPressed and onCloseClick test videoView for null for this reason.
     */
    private FrameLayout videoHolder;
    private MediaController mediaController;
    private CustomVideoView videoView;
    /**
     * Content URI of the image inserted for the last share; it is kept until the chooser returns
     * so onActivityResult can delete it.
     */
    private Uri shareUri;
    /**
     * Display density, used by the layout listener to turn dp values into pixels.
     */
    private float density;

    /**
     * The clicked view's tag is its index into pictureUrls: the main image carries 0 and gallery
     * page n carries n + 1, so the slider opens on the tapped picture.
     */
    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();

            Intent intent = new Intent(UserActivity.this, PictureSliderActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("last_modified", pictureDates.get(index));
            intent.putExtra("urls", pictureUrls.toArray(new String[0]));

            startActivity(intent);

            overridePendingTransition(R.anim.slide_in, R.anim.none);
        }
    };

    /**
     * The tag is an index into videoUrls; the content holder is hidden and the overlay shown
     * before the URI is set.
     */
    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(UserActivity.class.getName(), "Playing video: " + Uri.parse(videoUrls.get((Integer) v.getTag())).toString());
            holderLayout.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoHolder.setVisibility(View.VISIBLE);
            videoView.setZOrderOnTop(true);
            videoView.setVideoURI(Uri.parse(videoUrls.get((Integer) v.getTag())));
            // Playback starts from the prepared callback, because the URI is loaded asynchronously
            // and the video cannot start before it is ready.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share chooser has returned: remove the temporary image inserted for it
        if (requestCode == 13 && shareUri != null) {
            getContentResolver().delete(shareUri, null, null);
            // Cleared so a later result with the same code does not try to delete the same row
            // again.
            shareUri = null;
        }
    }

    /**
     * Back has two modes: with no video overlay showing it stops any player and closes the screen;
     * while the overlay is visible it only closes the overlay and brings the content back.
     */
    @Override
    public void onBackPressed() {
        if (videoView == null || videoHolder.getVisibility() == View.GONE) {
            if (videoView != null) {
                videoView.stopPlayback();
            }

            finish();

            overridePendingTransition(R.anim.none, R.anim.slide_out);
        } else {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            videoHolder.setVisibility(View.GONE);
            holderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while the video overlay is visible. Only the close_down button returns
     * RESULT_OK with a close_down flag to the caller; onCreate calls this with null when no place
     * is cached, which simply finishes.
     */
    public void onCloseClick(View view) {
        if (videoView == null || videoHolder.getVisibility() != View.VISIBLE) {
            if (view != null && view.getId() == R.id.user_close_down) {
                Intent intent = new Intent();
                intent.putExtra("close_down", true);

                setResult(RESULT_OK, intent);
            }

            finish();

            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    /**
     * Dispatches on the clicked view's id. Phone and web links first ask for confirmation in a
     * dialog, while email opens UserContactActivity at once and leaves the builder null, so no
     * dialog appears for it or for any other id.
     */
    public void onContactClick(View view) {
        android.support.v7.app.AlertDialog.Builder builder = null;

        if (view.getId() == R.id.user_landline) {
            final String phone = place.phone;

            builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.dialog_confirmPhone), phone))
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_DIAL opens the dialer with the number filled in; the user
                            // still has to place the call.
                            Intent call = new Intent(Intent.ACTION_DIAL);
                            call.setData(Uri.parse("tel:" + phone));
                            startActivity(call);
                        }
                    });
        } else if (view.getId() == R.id.user_website || view.getId() == R.id.user_youtube || view.getId() == R.id.user_facebook) {
            // Picks the field that matches the tapped button; any id other than facebook or
            // website falls through to youtube.
            final String url = view.getId() == R.id.user_facebook ? place.facebook :
                    view.getId() == R.id.user_website ? place.website :
                    place.youtube;

            builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.dialog_confirmWebsite), url))
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent call = new Intent(Intent.ACTION_VIEW);
                            call.setData(Uri.parse(String.format("%s%s", (url.startsWith("http") ? "" : "http://"), url)));
                            startActivity(call);
                        }
                    });
        } else if (view.getId() == R.id.user_email) {
            startActivity(new Intent(this, UserContactActivity.class));
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

        if (builder != null) {
            builder.setNegativeButton(R.string.label_cancel, null).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user);

        // Pixels per dp, read once for the size calculations in the layout listener.
        density = getResources().getDisplayMetrics().density;

        loadingView = (LoadingView) findViewById(R.id.user_loading);

        // A missing place ends in onCloseClick(null) at the bottom of onCreate, so the screen
        // closes at once.
        place = ContactCache.getInstance().currentUser;

        if (place != null) {
            // The caller's close_down extra chooses which of the two down buttons is visible, and
            // through that whether onCloseClick returns the close_down result.
            if (getIntent() != null && getIntent().getBooleanExtra("close_down", false)) {
                findViewById(R.id.user_close_down).setVisibility(View.VISIBLE);
                findViewById(R.id.user_down).setVisibility(View.GONE);
            } else {
                findViewById(R.id.user_close_down).setVisibility(View.GONE);
                findViewById(R.id.user_down).setVisibility(View.VISIBLE);
            }

            holderLayout = (FrameLayout) findViewById(R.id.user_holder);

            ((FrameLayout.LayoutParams) holderLayout.getLayoutParams()).topMargin = getTopOffset();

            final ScrollView scrollView = (ScrollView) findViewById(R.id.user_scroll);
            final LoadingImageView image = mainImage = (LoadingImageView) findViewById(R.id.user_image);
            final FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) image.getLayoutParams();

            // Both branches make the main image clickable, so the slider opens even when only the
            // placeholder is shown.
            if (place.imageUrl.length() > 0) {
                image.loadImage(place.imageUrl, place.lastModified);
                image.setOnClickListener(pictureClickListener);

                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_image));
                image.setOnClickListener(pictureClickListener);
            }

            // Tag 0 makes a tap on the main image open the slider at pictureUrls[0].
            image.setTag(0);

            pictureUrls = new ArrayList<>();
            pictureDates = new ArrayList<>();
            videoUrls = new ArrayList<>();
            videoThumbUrls = new ArrayList<>();
            videoDates = new ArrayList<>();

            // The main image is added first so the gallery's page positions are offset by one;
            // every extra image reuses the place's lastModified date.
            pictureUrls.add(place.imageUrl);
            pictureDates.add(place.lastModified);
            if (place.imageUrls != null && place.imageUrls.size() > 0) {
                for (String url : place.imageUrls) {
                    pictureUrls.add(url);
                    pictureDates.add(place.lastModified);
                }
            }

            // At most one video is listed, taken from the place's single video URL and thumbnail.
            if (place.videoUrl != null && place.videoUrl.length() > 0) {
                videoUrls.add(place.videoUrl);
                videoThumbUrls.add(place.videoThumbnailUrl);
                videoDates.add(place.lastModified);
            }

            // The category lookup is skipped when the place has no category id, and the null
            // result then gives an empty subtitle and no category icon.
            Category category = place.categoryId == null ? null : ContactCache.getInstance().categoriesById.get(place.categoryId);

            // Icon precedence: the place's own bitmap, then a plain white fill when the category
            // or its bitmap is missing, otherwise the category bitmap.
            if (place.image != null) {
                ((ImageView) findViewById(R.id.user_icon)).setImageBitmap(place.image);
            } else if (category == null || category.imageBitmap == null) {
                ((ImageView) findViewById(R.id.user_icon)).setImageDrawable(new ColorDrawable(0xffffffff));
            } else {
                ((ImageView) findViewById(R.id.user_icon)).setImageBitmap(category.imageBitmap);
            }

            ((TextView) findViewById(R.id.user_title)).setText(place.name);
            ((TextView) findViewById(R.id.user_subtitle)).setText(category == null ? "" : category.name);
            ((TextView) findViewById(R.id.user_address)).setText(String.format(
                    Locale.getDefault(),
                    "%s\n%s %s (%s)",
                    place.address,
                    place.zipCode,
                    place.city,
                    place.country));
            ((TextView) findViewById(R.id.user_text)).setText(place.text);
            // Kept so the layout listener can align gallery padding with the left edge of the
            // text's parent.
            descriptionView = ((TextView) findViewById(R.id.user_text));

            pictureGallery = (ViewPager) findViewById(R.id.page_gallery);

            final LinearLayout.LayoutParams pictureGalleryParams = (LinearLayout.LayoutParams) pictureGallery.getLayoutParams();

            // More than one entry means extra pictures exist beyond the main image; otherwise the
            // pager is removed from the hierarchy, and the layout listener skips it by checking
            // getParent().
            if (pictureUrls.size() > 1) {
                // Turning off clipping lets neighbouring pages show inside the horizontal padding
                // the layout listener sets.
                pictureGallery.setClipChildren(false);
                pictureGallery.setClipToPadding(false);

                // Keeps two pages each side alive so the pages visible in the padding are already
                // inflated.
                pictureGallery.setOffscreenPageLimit(2);

                PicturePagerAdapter pagerAdapter = new PicturePagerAdapter(this);

                pictureGallery.setAdapter(pagerAdapter);

                pictureGallery.setCurrentItem(0);
                pictureGallery.getAdapter().notifyDataSetChanged();
            } else {
                ((ViewGroup) pictureGallery.getParent()).removeView(pictureGallery);
            }

            videoGallery = (ViewPager) findViewById(R.id.page_video_gallery);

            final LinearLayout.LayoutParams videoGalleryParams = (LinearLayout.LayoutParams) videoGallery.getLayoutParams();

            // With no video the pager is removed, and videoHolder, videoView and the media
            // controller are never set up.
            if (videoUrls.size() > 0) {
                videoGallery.setClipChildren(false);
                videoGallery.setClipToPadding(false);

                videoGallery.setOffscreenPageLimit(2);

                VideoPagerAdapter pagerAdapter = new VideoPagerAdapter(this);

                videoGallery.setAdapter(pagerAdapter);

                videoGallery.setCurrentItem(0);
                videoGallery.getAdapter().notifyDataSetChanged();

                videoHolder = (FrameLayout) findViewById(R.id.user_video_holder);

                videoView = (CustomVideoView) findViewById(R.id.user_video_view);
                // On a playback error the overlay is hidden and the content restored; returning
                // false reports the error as not handled by this listener.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        videoView.setVisibility(View.GONE);
                        videoHolder.setVisibility(View.GONE);
                        holderLayout.setVisibility(View.VISIBLE);

                        return false;
                    }
                });

                // The controller supplies the on-screen playback controls for the overlay player.
                mediaController = new MediaController(this);
                videoView.setMediaController(mediaController);
            } else {
                ((ViewGroup) videoGallery.getParent()).removeView(videoGallery);
            }

            Button openingHours = (Button) findViewById(R.id.user_opening_hours);
            ViewGroup parent = (ViewGroup) openingHours.getParent();

            // Each contact button is removed when its field is empty, so onContactClick is only
            // reachable for fields that have a value.
            if (place.openingHours.length() > 0) {
                openingHours.setText(place.openingHours);
            } else {
                parent.removeView(openingHours);
            }

            Button landline = (Button) findViewById(R.id.user_landline);
            parent = (ViewGroup) landline.getParent();
            if (place.phone.length() == 0) {
                parent.removeView(landline);
            }

            Button email = (Button) findViewById(R.id.user_email);
            parent = (ViewGroup) email.getParent();
            if (place.email.length() == 0) {
                parent.removeView(email);
            }

            Button facebook = (Button) findViewById(R.id.user_facebook);
            parent = (ViewGroup) facebook.getParent();
            if (place.facebook.length() == 0) {
                parent.removeView(facebook);
            }

            Button website = (Button) findViewById(R.id.user_website);
            parent = (ViewGroup) website.getParent();
            if (place.website.length() == 0) {
                parent.removeView(website);
            }

            Button youtube = (Button) findViewById(R.id.user_youtube);
            parent = (ViewGroup) youtube.getParent();
            if (place.youtube.length() == 0) {
                parent.removeView(youtube);
            }

            // The share button is made visible only on this path, where a place exists.
            findViewById(R.id.user_share).setVisibility(View.VISIBLE);

            // Sizes the main image and the galleries once the holder has been measured
            holderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The header height is the measured image width clamped to at least 200dp, at
                    // most 80% of the holder height and at most 600dp. At density 2 with width
                    // 300px and holder height 1000px: max(400, 300) = 400, min(400, 800) = 400,
                    // min(400, 1200) = 400.
                    int width = (int) Math.max(density * 200, image.getMeasuredWidth());
                    width = (int) Math.min(width, holderLayout.getMeasuredHeight() * 0.8);
                    width = (int) Math.min(width, density * 600);

                    // Layout is requested only when the height differs, because requestLayout
                    // triggers another global layout and an unconditional call would repeat
                    // without end.
                    if (image.getMeasuredHeight() != width) {
                        imageParams.height = width;
                        image.requestLayout();
                    }

                    if (pictureGallery.getParent() != null) {
                        // Padding equals the text column's left edge minus 5dp, so the first page
                        // lines up with the description text.
                        int padding = (int) (((ViewGroup) descriptionView.getParent()).getLeft() - density * 5);

                        if (pictureGallery.getPaddingLeft() != padding) {
                            pictureGallery.setPadding(padding, 0, padding, 0);
                        }

                        // Height is 9/16 of the width inside the padding, divided by 32 instead of
                        // 16 when pages are half width, and capped at half the holder height.
                        // Width 1000 with padding 40 gives 920; with three or more entries 920 /
                        // 32 = 28, times 9 is 252; otherwise 920 / 16 = 57, times 9 is 513.
                        int height = (int) Math.min(holderLayout.getMeasuredHeight() * 0.5,
                                ((pictureGallery.getMeasuredWidth() - padding * 2) / (pictureUrls.size() > 2 ? 32 : 16)) * 9);

                        if (pictureGallery.getMeasuredHeight() != height) {
                            pictureGalleryParams.height = height;
                            pictureGallery.requestLayout();
                        }
                    }

                    if (videoGallery.getParent() != null) {
                        int padding = (int) (((ViewGroup) descriptionView.getParent()).getLeft() - density * 5);

                        if (videoGallery.getPaddingLeft() != padding) {
                            videoGallery.setPadding(padding, 0, padding, 0);
                        }

                        // Video pages are always full width, so the 16:9 ratio uses the whole
                        // inner width, again capped at half the holder height.
                        int height = (int) Math.min(holderLayout.getMeasuredHeight() * 0.5,
                                ((videoGallery.getMeasuredWidth() - padding * 2) / 16) * 9);

                        if (videoGallery.getMeasuredHeight() != height) {
                            videoGalleryParams.height = height;
                            videoGallery.requestLayout();
                        }
                    }
                }
            });
        } else {
            this.onCloseClick(null);
        }
    }

    /**
     * Releases what the screen holds: the main image is reset and the URL lists cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mainImage != null) {
            mainImage.reset();
        }

        if (pictureUrls != null) {
            pictureUrls.clear();
        }
        if (videoUrls != null) {
            videoUrls.clear();
        }

        // Passing the current adapter back to setAdapter makes the ViewPager tear down its
        // existing pages, which runs destroyItem and clears each page's image.
        if (pictureGallery != null && pictureGallery.getAdapter() != null) {
            pictureGallery.setAdapter(pictureGallery.getAdapter());
        }

        if (videoGallery != null && videoGallery.getAdapter() != null) {
            videoGallery.setAdapter(videoGallery.getAdapter());
        }

        // Asks the runtime for a garbage collection after the image references have been dropped.
        System.gc();
    }

    /**
     * Formats the coordinates with Locale.ENGLISH so the decimal separator is a dot on any device:
     * latitude 45.5 and longitude 9.2 become "45.500000,9.200000". The same pair is used as both
     * destination and map centre.
     */
    public void onDirectionsClick(View view) {
        String position = String.format(Locale.ENGLISH, "%f,%f", place.latitude, place.longitude);
        String url = String.format("https://www.google.com/maps/dir//%s/@%s", position, position);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Returns result code 100 to the caller and closes with the same slide-out animation as the
     * other exits.
     */
    public void onLocateClick(View view) {
        setResult(100);
        finish();

        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    /**
     * Code 120 matches the permission request made in onShareClick; on a grant the share is
     * retried, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 120 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.onShareClick(null);
        }
    }

    /**
     * Without the storage permission a dialog explains why it is needed and requests it on OK;
     * with it, the share intent is built.
     */
    public void onShareClick(View view) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.share_storagePermission)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(
                                    UserActivity.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    120);
                        }
                    })
                    .show();
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            // Used only if the manifest meta-data cannot be read; otherwise the value under
            // net.melronex.appcore.BaseUrl replaces it.
            String baseUrl = "http://www.appvendor.example/app/main";

            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                baseUrl = (String) ai.metaData.get("net.melronex.appcore.BaseUrl");
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore
            }

            String text = getString(R.string.share_text, place.name);
            // With uid "abc" and language "it" this yields baseUrl +
            // "/qr/?abc&lang=it&app=cuorenostro"; the uid is placed as a bare query item.
            String url = String.format("%s/qr/?%s&lang=%s&app=cuorenostro", baseUrl, place.uid, Locale.getDefault().getLanguage());
            Bitmap bitmap = null;

            try {
                // A BitmapDrawable's bitmap is shared directly; any other drawable is drawn into a
                // new ARGB bitmap of its intrinsic size, or 1x1 when it reports none, as a
                // ColorDrawable does.
                Drawable drawable = mainImage.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
                    if (bitmapDrawable.getBitmap() != null) {
                        bitmap = bitmapDrawable.getBitmap();
                    }
                } else {
                    if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    } else {
                        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }

                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }

                if (bitmap != null) {
                    // insertImage returns the new row's content URI as a string; its title is the
                    // share text and its description the link.
                    shareUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, text, url));

                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                }
            } catch (NullPointerException npe) {
                Log.e(UserActivity.class.getName(), "Unable to get bitmap: " + npe.toString(), npe);
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, text);
            intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + getString(R.string.share_textClick) + "\n" + url);
            // The type is text/plain even when an image stream is attached, and the read grant
            // lets the receiving app open shareUri.
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 13 makes onActivityResult delete the inserted image once the chooser
            // returns.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 13);
        }
    }

    /**
     * Pages for pictureUrls[1..]: the main image is shown above and is not a page, so page n
     * displays entry n + 1.
     */
    public class PicturePagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public PicturePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public float getPageWidth(int position) {
            // With three or more entries, at least two gallery pages exist, and each takes half
            // the pager width so two are visible side by side.
            return pictureUrls.size() > 2 ? 0.5f : 1f;
        }

        @Override
        public int getCount() {
            // Subtracts the main image entry at index 0.
            return pictureUrls.size() - 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.view_gallery_picture, container, false);
            if (view != null) {
                LoadingImageView picture = (LoadingImageView) view.findViewById(R.id.gallery_picture);
                picture.setOnClickListener(pictureClickListener);
                // Tag position + 1 maps the page back to its index in pictureUrls for the slider.
                picture.setTag(position + 1);

                if (picture != null) {
                    String url = pictureUrls.get(position + 1);
                    if (url != null && !url.isEmpty()) {
                        // Values starting with "http" are loaded remotely with their date; any
                        // other non-empty value is parsed as a local URI and decoded through
                        // ContactCache.
                        if (url.startsWith("http")) {
                            picture.loadImage(url, pictureDates.get(position + 1));
                        } else {
                            picture.setImageBitmap(ContactCache.getInstance().loadBitmapFromUri(UserActivity.this, Uri.parse(url), 1024));
                        }
                    } else {
                        picture.setImageDrawable(ContextCompat.getDrawable(UserActivity.this, R.drawable.no_image));
                    }
                }

                // The inflated view is added to the container and returned as the page key, which
                // isViewFromObject matches by identity.
                container.addView(view);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The image is cleared before removal so the page no longer holds its bitmap.
            if (object instanceof ViewGroup) {
                LoadingImageView i = (LoadingImageView) ((ViewGroup) object).findViewById(R.id.gallery_picture);
                if (i != null) {
                    i.setImageDrawable(null);
                }
            }

            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * One full-width page per video; each thumbnail's tag is its index into videoUrls, which
     * videoClickListener uses to choose what to play.
     */
    public class VideoPagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public VideoPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public int getCount() {
            return videoUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.gallery_video, container, false);
            if (view != null) {
                LoadingImageView videoPicture = (LoadingImageView) view.findViewById(R.id.video_picture);
                videoPicture.setOnClickListener(videoClickListener);
                videoPicture.setTag(position);

                if (videoPicture != null) {
                    String url = videoThumbUrls.get(position);
                    // A missing or empty thumbnail URL leaves the page blank instead of showing a
                    // placeholder.
                    if (url != null && !url.isEmpty()) {
                        videoPicture.loadImage(url, videoDates.get(position));
                    } else {
                        videoPicture.setImageDrawable(null);
                    }
                }

                container.addView(view);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Like the picture pages, the thumbnail is cleared before the page view is removed.
            if (object instanceof ViewGroup) {
                LoadingImageView i = (LoadingImageView) ((ViewGroup) object).findViewById(R.id.video_picture);
                if (i != null) {
                    i.setImageDrawable(null);
                }
            }

            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

package net.melronex.appcore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import net.melronex.appcore.R;
import net.melronex.appcore.ui.view.LoadingImageView;

import java.io.Serializable;
import java.util.Date;

/**
 * Full-screen slider of zoomable pictures.
 *
 * Intent extras: "urls" (String[]) the picture URLs, "index" (int) the picture shown first,
 * "last_modified" (Date) the pictures' modification date.
 */
public class PictureSliderActivity extends AppCompatActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar for as long as the slider shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_picture_slider);

        Intent intent = getIntent();
        String[] urls = intent.getStringArrayExtra("urls");
        Serializable lastModified = intent.getSerializableExtra("last_modified");

        ViewPager pager = (ViewPager) findViewById(R.id.picture_slider_pager);
        // A missing "urls" extra gives an empty pager instead of a crash. A "last_modified" extra
        // of any type other than Date counts as unknown.
        pager.setAdapter(new PictureAdapter(
                urls != null ? urls : new String[0],
                lastModified instanceof Date ? (Date) lastModified : null
        ));
        // No animation to the starting picture. ViewPager keeps the index within the pages, so an
        // index out of range shows the nearest end.
        pager.setCurrentItem(intent.getIntExtra("index", 0), false);
    }

    /**
     * Close button clicked: closes the screen
     *
     * @param v Clicked view
     */
    public void onCloseClick(View v) {
        finish();
    }

    /**
     * Pager adapter showing each picture in a zoomable {@link LoadingImageView}
     */
    private static class PictureAdapter extends PagerAdapter {

        // Picture modification date
        private final Date lastModified;

        // Picture URLs
        private final String[] urls;

        /**
         * Constructor
         *
         * @param urls          Picture URLs
         * @param lastModified  Picture modification date (or null if not known)
         */
        PictureAdapter(String[] urls, Date lastModified) {
            this.urls = urls;
            this.lastModified = lastModified;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return urls.length;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching and then added by hand, because the pager expects
            // instantiateItem to add the page to the container itself.
            LoadingImageView view = (LoadingImageView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.picture_slider_page, container, false);
            container.addView(view);
            // Every page gets the same date, the one from the intent.
            view.loadImage(urls[position], lastModified);

            return view;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object returned by instantiateItem is the view itself, so it is removed
            // directly.
            container.removeView((View) object);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // True only for the view instantiateItem returned, since that view is the page object.
            return view == object;
        }
    }
}

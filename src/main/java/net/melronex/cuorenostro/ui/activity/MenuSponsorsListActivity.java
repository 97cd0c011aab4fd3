/*
 * Lists sponsor places from the shared contact cache in a vertical recycler view under the screen
 * header, and shows an empty-state view when there are none. Tapping an item stores that place as
 * the cache's current user and opens the user screen for a result. If that screen returns the
 * close-down result code, the home screen is started. The adapter builds its own filtered list
 * once, in its constructor.
 */
package net.melronex.cuorenostro.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.cuorenostro.R;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.model.Category;
import net.melronex.cuorenostro.data.model.Place;

public class MenuSponsorsListActivity extends BaseActivity
{
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sponsors);

        // setup recycler view
        final CustomRecyclerView recyclerView = (CustomRecyclerView) findViewById(R.id.content_holder);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)recyclerView.getLayoutParams();
        layoutParams.topMargin = getTopOffset();

        // Here the recycler view is moved by its top margin rather than by padding. After layout,
        // that margin is set to the top offset plus the header height.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                offsetBelowHeader(recyclerView));

        final SponsorsAdapter adapter = new SponsorsAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setOnItemClickListener(new CustomRecyclerView.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // The selected place is passed through the cache singleton's currentUser field
                // rather than inside the intent. A close_down flag is sent along with the intent.
                ContactCache.getInstance().currentUser = adapter.getSupporter(position);
                Intent intent = new Intent(MenuSponsorsListActivity.this, UserActivity.class);
                intent.putExtra("close_down", true);
                startActivityForResult(intent, 100);
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the user screen asked to close down: go back to home activity
        if (requestCode == 100) {
            // The request code and the result code are both 100. A result of 100 from the user
            // screen opened here starts HomeActivity, and any other result leaves this list
            // showing.
            if (resultCode == 100) {
                startActivity(new Intent(this, HomeActivity.class));
            }
        }
    }

    public void onCloseClick(View v)
    {
        finish();
    }

    private void offsetBelowHeader(View recyclerView)
    {
        // The margin must cover both the base top offset and the measured header. For example, a
        // 24 px offset and a 120 px header give 144 px, which replaces the plain offset set in
        // onCreate.
        int headerHeight = getTopOffset() + findViewById(R.id.content_header).getMeasuredHeight();
        // The margin is written and layout requested only when the value changes, which keeps the
        // global layout listener from triggering itself endlessly.
        if (((FrameLayout.LayoutParams)recyclerView.getLayoutParams()).topMargin != headerHeight)
        {
            ((FrameLayout.LayoutParams)recyclerView.getLayoutParams()).topMargin = headerHeight;
            recyclerView.requestLayout();
        }
    }

    // Adapter listing the sponsor places
    public class SponsorsAdapter extends CustomRecyclerView.HeaderFooterAdapter
    {
        private LayoutInflater inflater = LayoutInflater.from(MenuSponsorsListActivity.this);

        /**
         * Holds the filtered places in display order. Both bindSupporter and getSupporter use an
         * adapter position as a direct index into this list.
         */
        private ArrayList<Place> supporters = new ArrayList<>();

        public SponsorsAdapter()
        {
            super();

            // build supporters list
            supporters.addAll(ContactCache.getInstance().users);
            // Copying into a separate list lets entries be removed without touching the cache's
            // users collection. Walking backwards means a removal only shifts entries that were
            // already checked, so no element is skipped.
            for (int i = supporters.size() - 1; i >= 0; --i) {
                // A place is dropped when its category id is "1" or when it is not flagged as a
                // sponsor. For example, a sponsor in category "2" stays, while a sponsor in
                // category "1" is removed.
                if ("1".compareTo(supporters.get(i).categoryId) == 0 || !supporters.get(i).sponsor) {
                    supporters.remove(i);
                }
            }
            notifyDataSetChanged();
        }

        @Override public int getItemCount() {
            // The count adds the base adapter's header and footer items to the places. The empty
            // view is toggled here as a side effect, so it is visible only while the total is
            // zero.
            int count = super.getItemCount() + supporters.size();

            View emptyView = findViewById(R.id.supporters_empty);
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);

            return count;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSupporterHolder(parent, viewType);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSupporter((CustomRecyclerView.PlainViewHolder)holder, position);
        }

        public void bindSupporter(CustomRecyclerView.PlainViewHolder holder, int position)
        {
            Place supporter = supporters.get(position);
            // The category lookup may return null, and the image fallback handles that case. The
            // image comes from the place's own bitmap if it has one, otherwise from the category's
            // bitmap, otherwise it is cleared to null. Clearing matters because recycled rows
            // would otherwise keep an earlier image. The subtitle is hidden when it is null or
            // empty. The address prints as the street, then zip code, city and the country in
            // parentheses.
            Category category = ContactCache.getInstance().categoriesById.get(supporter.categoryId);

            // use local image if provided, else category image, else no image
            if (supporter.image != null) {
                ((ImageView)holder.itemView.findViewById(R.id.supporter_image)).setImageBitmap(supporter.image);
            } else if (category != null && category.imageBitmap != null) {
                ((ImageView)holder.itemView.findViewById(R.id.supporter_image)).setImageBitmap(category.imageBitmap);
            } else {
                ((ImageView)holder.itemView.findViewById(R.id.supporter_image)).setImageBitmap(null);
            }

            // title and subtitle
            ((TextView)holder.itemView.findViewById(R.id.supporter_title)).setText(supporter.name);
            ((TextView)holder.itemView.findViewById(R.id.supporter_subtitle)).setVisibility(supporter.subtitle != null && !supporter.subtitle.isEmpty() ? View.VISIBLE : View.GONE);
            ((TextView)holder.itemView.findViewById(R.id.supporter_subtitle)).setText(supporter.subtitle);

            // full address
            ((TextView)holder.itemView.findViewById(R.id.supporter_address)).setText(
                String.format(Locale.getDefault(), "%s\n%s %s (%s)",
                        supporter.address, supporter.zipCode, supporter.city, supporter.country
                )
            );
        }

        public CustomRecyclerView.PlainViewHolder createSupporterHolder(ViewGroup parent, int viewType)
        {
            // Passing the parent applies its layout params to the row. attachToRoot is false
            // because the RecyclerView adds the row itself.
            View itemView = inflater.inflate(R.layout.view_supporters_list_item, parent, false);
            return new CustomRecyclerView.PlainViewHolder(itemView);
        }

        public Place getSupporter(int position)
        {
            return supporters.get(position);
        }
    }
}

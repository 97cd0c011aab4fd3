/*
 * Shows the supporters from the shared contact cache in a vertical list, leaving out category "1"
 * entries and sponsors. The list sits below a header, and its top margin is kept equal to the top
 * offset plus the header's measured height on every layout pass. Tapping a row stores that entry
 * as the cache's current user and opens the user screen for a result. If that screen answers with
 * code 100, the home screen is started.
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

public class MenuSupportersActivity extends BaseActivity {
  /**
   * Sets the top margin to the top offset plus the header height, for example 24 + 56 = 80. It
   * only writes the margin and requests layout when the value differs, because requestLayout
   * starts a new layout pass that fires the global layout listener again.
   */
  private void updateListMargin(final CustomRecyclerView view) {
    int headerHeight = getTopOffset() + findViewById(R.id.content_header).getMeasuredHeight();
    if (((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin != headerHeight) {
      ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = headerHeight;
      view.requestLayout();
    }
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 100, which is the code used when opening the user screen, combined with
    // result 100 starts home. Any other result leaves this screen as it is.
    if (requestCode == 100 && resultCode == 100)
      startActivity(new Intent(this, HomeActivity.class));
  }

  public void onCloseClick(View view) {
    finish();
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_menu_supporters);
    final CustomRecyclerView view = (CustomRecyclerView) findViewById(R.id.content_holder);
    ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = getTopOffset();
    // Runs after every layout pass, so the margin follows any later change in header height.
    view.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateListMargin(view));
    SupportersAdapter adapter = new SupportersAdapter();
    LinearLayoutManager layout = new LinearLayoutManager(this);
    layout.setOrientation(LinearLayoutManager.VERTICAL);
    view.setAdapter(adapter);
    view.setLayoutManager(layout);
    view.setOnItemClickListener(new CustomRecyclerView.OnItemClickListener() {
      @Override
      public void onItemClick(View itemView, int position) {
        // The user screen gets the chosen entry through the cache's currentUser field and not
        // through the intent, so this must be set before the activity starts.
        ContactCache.getInstance().currentUser = adapter.getSupporter(position);
        Intent intent = new Intent(MenuSupportersActivity.this, UserActivity.class);
        intent.putExtra("close_down", true);
        startActivityForResult(intent, 100); } });
  }
  public class SupportersAdapter extends CustomRecyclerView.HeaderFooterAdapter {
    private LayoutInflater inflater;
    private ArrayList<Place> supporters;
    /**
     * Copies the cache's user list into a new list when the adapter is built, so entries added to
     * the cache later do not appear until a new adapter is made.
     */
    public SupportersAdapter() {
      inflater = LayoutInflater.from(MenuSupportersActivity.this);
      supporters = new ArrayList<>();
      supporters.addAll(ContactCache.getInstance().users);
      // Leave out entries of category "1" and sponsors
      for (int i = supporters.size() - 1; i >= 0; --i) {
        // Walking from the end keeps the indexes of unvisited entries valid when remove(i) shifts
        // later elements left; compareTo returning 0 means the category id equals "1".
        if ("1".compareTo(supporters.get(i).categoryId) == 0 || supporters.get(i).sponsor)
          supporters.remove(i);
      }
      notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
      // The total includes the base adapter's own items, and the empty-state view is shown only
      // when that total is zero.
      int count = super.getItemCount() + supporters.size();
      findViewById(R.id.supporters_empty).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
      return count;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createSupporterHolder(parent, viewType);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindSupporter((CustomRecyclerView.PlainViewHolder) holder, position);
    }
    /**
     * Fills a row from the filtered list. The image is the entry's own bitmap, then its category's
     * bitmap, otherwise null, so a recycled row never keeps the previous bitmap. The address line
     * holds the street, then the zip code, city and country in parentheses.
     */
    public void bindSupporter(CustomRecyclerView.PlainViewHolder holder, int position) {
      Place supporter = supporters.get(position);
      Category cat = ContactCache.getInstance().categoriesById.get(supporter.categoryId);
      if (supporter.image != null)
        ((ImageView) holder.itemView.findViewById(R.id.supporter_image)).setImageBitmap(supporter.image);
      else if (cat != null && cat.imageBitmap != null)
        ((ImageView) holder.itemView.findViewById(R.id.supporter_image)).setImageBitmap(cat.imageBitmap);
      else
        ((ImageView) holder.itemView.findViewById(R.id.supporter_image)).setImageBitmap(null);
      ((TextView) holder.itemView.findViewById(R.id.supporter_title)).setText(supporter.name);
      ((TextView) holder.itemView.findViewById(R.id.supporter_subtitle)).setVisibility(supporter.subtitle != null && !supporter.subtitle.isEmpty() ? View.VISIBLE : View.GONE);
      ((TextView) holder.itemView.findViewById(R.id.supporter_subtitle)).setText(supporter.subtitle);
      ((TextView) holder.itemView.findViewById(R.id.supporter_address)).setText(
          String.format(Locale.getDefault(), "%s\n%s %s (%s)",
              supporter.address, supporter.zipCode, supporter.city, supporter.country));
    }
    /**
     * Inflates with the parent for layout params but without attaching, because RecyclerView
     * attaches the row itself.
     */
    public CustomRecyclerView.PlainViewHolder createSupporterHolder(ViewGroup parent, int viewType) {
      return new CustomRecyclerView.PlainViewHolder(inflater.inflate(R.layout.view_supporters_list_item, parent, false));
    }
    /**
     * The position indexes the filtered list, the same indexing that bindSupporter uses.
     */
    public Place getSupporter(int position) {
      return supporters.get(position);
    }
  }
}

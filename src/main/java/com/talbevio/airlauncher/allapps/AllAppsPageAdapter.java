/*
 * Backs one all-apps grid with four parallel lists indexed by adapter position. mItems holds
 * AppInfo or RecentApp entries, while mSections, mSpaces and mLayouts hold a section title, a
 * spacer height or a layout resource id. getItemViewType picks a row's type from whichever of
 * those three is non-null, onBindViewHolder draws the row, and the span lookup gives every non-app
 * row the full width. Every insert and removal touches all four lists so they stay aligned. filter
 * swaps the lists for search results plus a trailing store-search row, and keeps a snapshot that
 * an empty query restores.
 */
package com.talbevio.airlauncher.allapps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.talbevio.airlauncher.R;
import com.talbevio.airlauncher.analytics.TrackerHelper;
import com.talbevio.airlauncher.launcher.AppInfo;
import com.talbevio.airlauncher.launcher.BubbleTextView;
import com.talbevio.airlauncher.launcher.Launcher;
import com.talbevio.airlauncher.launcher.LauncherAppState;

import java.util.ArrayList;

public class AllAppsPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "AllAppsPageAdapter";

    /**
     * A row is TYPE_ITEM when its section, space and layout entries are all null.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_SPACE = 2;
    public static final int TYPE_LAYOUT = 3;

    /**
     * The current search text, where empty means no filter. It decides whether icons are marked as
     * search results, and it is the query sent to the store search.
     */
    private String mFilter = "";

    private RecyclerView mRecyclerView;
    private LayoutInflater mLayoutInflater;
    private View.OnTouchListener mTouchListener;
    private View.OnClickListener mIconClickListener;
    private View.OnLongClickListener mIconLongClickListener;
    private Launcher mLauncher;

    /**
     * Holds null at positions that are not app rows. The Copy lists are snapshots of the
     * unfiltered lists and exist only while a search is active.
     */
    private ArrayList<Object> mItems;
    private ArrayList<Object> mItemsCopy;
    private ArrayList<String> mSections;
    private ArrayList<String> mSectionsCopy;
    private ArrayList<Integer> mSpaces;
    private ArrayList<Integer> mSpacesCopy;
    private ArrayList<Integer> mLayouts;
    private ArrayList<Integer> mLayoutsCopy;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mContent;

        public ItemViewHolder(View v) {
            super(v);
            mContent = v;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SectionViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.section_text);
        }
    }

    public static class SpaceViewHolder extends RecyclerView.ViewHolder {
        public final Space space;

        public SpaceViewHolder(View v) {
            super(v);
            space = v.findViewById(R.id.all_apps_space);
        }
    }

    public static class LayoutViewHolder extends RecyclerView.ViewHolder {
        public final View mLayout;

        public LayoutViewHolder(View v) {
            super(v);
            mLayout = v;
        }
    }

    /**
     * The RecyclerView must already have a GridLayoutManager, since it is cast here. The Launcher
     * serves both as the icon click listener and as the context that starts store activities.
     */
    public AllAppsPageAdapter(Context context, RecyclerView rv, View.OnTouchListener touchListener, Launcher iconClickListener, View.OnLongClickListener iconLongClickListener) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = new ArrayList<>();
        mSections = new ArrayList<>();
        mSpaces = new ArrayList<>();
        mLayouts = new ArrayList<>();
        mRecyclerView = rv;
        mTouchListener = touchListener;
        mIconClickListener = iconClickListener;
        mIconLongClickListener = iconLongClickListener;
        mLauncher = iconClickListener;

        final GridLayoutManager layoutManager = (GridLayoutManager) (mRecyclerView.getLayoutManager());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Section, space and layout rows span every column. With 5 columns an app takes 1
                // cell and a divider takes 5.
                return (isSpannable(position))
                        ? layoutManager.getSpanCount() :  1;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Sections are checked before spaces and spaces before layouts. Each add method fills at
        // most one of the three, so the order only matters if that changes.
        return (mSections.get(position) != null) ? TYPE_SECTION : (
               (mSpaces.get(position) != null) ? TYPE_SPACE : (
               (mLayouts.get(position) != null) ? TYPE_LAYOUT : TYPE_ITEM));
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder vh = null;
        // One layout is inflated per view type, and the type comes from getItemViewType for the
        // position.
        switch(type) {
            case TYPE_ITEM: {
                View view = mLayoutInflater.inflate(R.layout.all_apps_icon,
                        parent, false);
                vh = new ItemViewHolder(view);
                break;
            }
            case TYPE_SECTION: {
                View view = mLayoutInflater.inflate(R.layout.all_apps_section,
                        parent, false);
                vh = new SectionViewHolder(view);
                break;
            }
            case TYPE_SPACE: {
                View view = mLayoutInflater.inflate(R.layout.all_apps_space,
                        parent, false);
                vh = new SpaceViewHolder(view);
                break;
            }
            case TYPE_LAYOUT: {
                View view = mLayoutInflater.inflate(R.layout.all_apps_layout,
                        parent, false);
                vh = new LayoutViewHolder(view);
                break;
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_ITEM: {
                Object item = mItems.get(position);
                // App rows hold either a plain AppInfo or a RecentApp. Both get the same listeners
                // and icon data, and the RecentApp icon is also marked as recent.
                if (item instanceof AppInfo) {
                    AppInfo info = (AppInfo) (mItems.get(position));
                    BubbleTextView icon = (BubbleTextView) ((ItemViewHolder) holder).mContent;
                    icon.setOnTouchListener(mTouchListener);
                    icon.setOnClickListener(mIconClickListener);
                    icon.setOnLongClickListener(mIconLongClickListener);
                    icon.setFocusable(true);
                    icon.applyFromApplicationInfo(info);
                    // A non-empty filter means the list is showing search results, so the icon is
                    // flagged as one.
                    if (!mFilter.isEmpty()) icon.setIsSearchApp(true);
                    icon.setAccessibilityDelegate(LauncherAppState.getInstance().getAccessibilityDelegate());
                } else if (item instanceof AllAppsPage.RecentApp) {
                    AllAppsPage.RecentApp recentApp = (AllAppsPage.RecentApp)(mItems.get(position));
                    BubbleTextView icon = (BubbleTextView) ((ItemViewHolder) holder).mContent;
                    icon.setOnTouchListener(mTouchListener);
                    icon.setOnClickListener(mIconClickListener);
                    icon.setOnLongClickListener(mIconLongClickListener);
                    icon.setFocusable(true);
                    icon.applyFromApplicationInfo(recentApp.info);
                    icon.setIsRecentApp(true);
                    icon.setAccessibilityDelegate(LauncherAppState.getInstance().getAccessibilityDelegate());
                }
                break;
            }
            case TYPE_SECTION: {
                // An empty title is the divider under the recent row, so the text view is hidden
                // instead of leaving a blank line.
                if (mSections.get(position).equals("")) {
                    ((SectionViewHolder) holder).title.setVisibility(View.GONE);
                } else {
                    ((SectionViewHolder) holder).title.setVisibility(View.VISIBLE);
                }
                ((SectionViewHolder) holder).title.setText(mSections.get(position));
                break;
            }
            case TYPE_SPACE: {
                ((SpaceViewHolder) holder).space.setMinimumHeight(mSpaces.get(position));
                break;
            }
            case TYPE_LAYOUT: {
                // Both layout rows share one view type, so a reused holder may have shown the
                // other layout. Its container is emptied and inflated again on each bind.
                if (mLayouts.get(position).equals(R.layout.all_apps_layout_not_found)) {
                    ViewGroup container = (LinearLayout) ((LayoutViewHolder) holder).mLayout;
                    container.removeAllViews();
                    LinearLayout view = (LinearLayout) mLayoutInflater.inflate(R.layout.all_apps_layout_not_found, container);
                    // The label is the search-result string followed by the query in quotes.
                    String resultText = mLayoutInflater.getContext().getResources().getString(R.string.all_apps_search_result) + " \"" + mFilter + "\"";
                    TextView result = view.findViewById(R.id.all_apps_search_result);
                    result.setText(resultText);
                    Button button = view.findViewById(R.id.all_apps_search_gplay);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TrackerHelper.behaviorSearchNone(mLauncher);
                            String uri = "";
                            try {
                                // getPackageInfo throws when the store app is not installed, and
                                // the catch then switches to the web search address instead of the
                                // market scheme. Uri.encode escapes the query, so "photo editor"
                                // becomes "photo%20editor".
                                mLayoutInflater.getContext().getPackageManager().getPackageInfo("com.android.vending", 0);
                                uri = "market://search?q=" + Uri.encode(mFilter) + "&c=apps";
                            } catch ( Exception e ) {
                                uri = "http://play.google.com/store/search?q=" + Uri.encode(mFilter) + "&c=apps";
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uri));
                            mLauncher.startActivity(intent);
                        }
                    });
                } else if (mLayouts.get(position).equals(R.layout.all_apps_layout_find_more)) {
                    // Builds the same store search as the not-found row, reached from the row that
                    // follows a non-empty result list.
                    ViewGroup container = (LinearLayout) ((LayoutViewHolder) holder).mLayout;
                    container.removeAllViews();
                    LinearLayout view = (LinearLayout) mLayoutInflater.inflate(R.layout.all_apps_layout_find_more, container);
                    View button = view.findViewById(R.id.all_apps_search_more);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TrackerHelper.behaviorSearchMore(mLauncher);
                            String uri = "";
                            try {
                                mLayoutInflater.getContext().getPackageManager().getPackageInfo("com.android.vending", 0);
                                uri = "market://search?q=" + Uri.encode(mFilter) + "&c=apps";
                            } catch ( Exception e ) {
                                uri = "http://play.google.com/store/search?q=" + Uri.encode(mFilter) + "&c=apps";
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uri));
                            mLauncher.startActivity(intent);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Replaces in place and sends a change notice, so the other three lists keep their nulls.
     * AllAppsPage uses it to refill recent-row slots.
     */
    public void setItem(int index, Object item) {
        mItems.set(index, item);
        notifyItemChanged(index);
    }

    /**
     * The appending versions insert at getItemCount(), which is the end of the list.
     */
    public void addItem(Object item) {
        addItem(getItemCount(), item);
    }

    public void addSection(String text) {
        addSection(getItemCount(), text);
    }

    public void addSpace(int space) {
        addSpace(getItemCount(), space);
    }

    /**
     * Inserts keep mItems, mSections, mSpaces and mLayouts aligned at the same index.
     */
    public void addItem(int index, Object item) {
        mItems.add(index, item);
        mSections.add(index, null);
        mSpaces.add(index, null);
        mLayouts.add(index, null);
        notifyItemInserted(index);
    }

    public void addSection(int index, String text) {
        // A section row has null in mItems, and the nulls in the other lists keep every position
        // aligned.
        mItems.add(index, null);
        mSections.add(index, text);
        mSpaces.add(index, null);
        mLayouts.add(index, null);
        notifyItemInserted(index);
    }

    public void addSpace(int index, int space) {
        mItems.add(index, null);
        mSections.add(index, null);
        mSpaces.add(index, space);
        mLayouts.add(index, null);
        notifyItemInserted(index);
    }

    /**
     * Removes the position from all four lists together. The index must be within range.
     */
    public void removeItem(int index) {
        mItems.remove(index);
        mSections.remove(index);
        mSpaces.remove(index);
        mLayouts.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Filtering reads titles only from the given list, not from the adapter's own rows. So the
     * recent row, its divider and the bottom spacer never appear in results.
     */
    public void filter(String text, ArrayList<AppInfo> apps) {
        mFilter = text;
        if (!text.isEmpty()) {
            // A snapshot is taken only when none exists. Narrowing "ma" to "map" therefore keeps
            // the first, unfiltered snapshot, and clearing the query returns to the full grid.
            if (mItemsCopy == null) {
                mItemsCopy = new ArrayList<>();
                mItemsCopy.addAll(mItems);
            }
            if (mSectionsCopy == null) {
                mSectionsCopy = new ArrayList<>();
                mSectionsCopy.addAll(mSections);
            }
            if (mSpacesCopy == null) {
                mSpacesCopy = new ArrayList<>();
                mSpacesCopy.addAll(mSpaces);
            }
            if (mLayoutsCopy == null) {
                mLayoutsCopy = new ArrayList<>();
                mLayoutsCopy.addAll(mLayouts);
            }

            mItems.clear();
            mSections.clear();
            mSpaces.clear();
            mLayouts.clear();

            for (Object object : apps) {
                if (object instanceof AppInfo) {
                    AppInfo item = (AppInfo) object;
                    // Matching is a case-insensitive substring test on the title, so "ma" matches
                    // both "Maps" and "Gmail".
                    if (item.title.toString().toLowerCase().contains(text.toLowerCase())) {
                        mItems.add(object);
                        mSections.add(null);
                        mSpaces.add(null);
                        mLayouts.add(null);
                    }
                }
            }

            // A full-width layout row is always appended: the not-found layout when nothing
            // matched, and otherwise the find-more layout.
            if (getItemCount() == 0) {
                mItems.add(null);
                mSections.add(null);
                mSpaces.add(null);
                mLayouts.add(R.layout.all_apps_layout_not_found);
            } else {
                mItems.add(null);
                mSections.add(null);
                mSpaces.add(null);
                mLayouts.add(R.layout.all_apps_layout_find_more);
            }
        } else {
            // An empty query restores each snapshot and drops it. With no snapshot the lists stay
            // as they are. Rows added or removed while a filter was active are replaced by the
            // snapshot at this point.
            if (mItemsCopy != null) {
                mItems.clear();
                mItems.addAll(mItemsCopy);
                mItemsCopy.clear();
                mItemsCopy = null;
            }
            if (mSectionsCopy != null) {
                mSections.clear();
                mSections.addAll(mSectionsCopy);
                mSectionsCopy.clear();
                mSectionsCopy = null;
            }
            if (mSpacesCopy != null) {
                mSpaces.clear();
                mSpaces.addAll(mSpacesCopy);
                mSpacesCopy.clear();
                mSpacesCopy = null;
            }
            if (mLayoutsCopy != null) {
                mLayouts.clear();
                mLayouts.addAll(mLayoutsCopy);
                mLayoutsCopy.clear();
                mLayoutsCopy = null;
            }
        }

        // Whole lists may have been replaced, so one full refresh is sent rather than notices for
        // each row.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list rather than a copy. AllAppsPage walks it to find adapter positions for
     * removal.
     */
    public ArrayList<Object> getItems() {
        return mItems;
    }

    private boolean isSpannable(int position) {
        // Every non-app row counts as spannable, which the span lookup turns into the full column
        // count.
        int type = getItemViewType(position);
        return (type == TYPE_SECTION || type == TYPE_SPACE || type == TYPE_LAYOUT);
    }
}

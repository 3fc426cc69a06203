/*
 * Feeds a RecyclerView with a mixed list of VideoItem objects and AdView instances. The list lives
 * in an AsyncListDiffer, which diffs each submitted list off the main thread. Item count, view
 * type and binding all read that differ's current list. A row of type 1 is an ad container, filled
 * by moving the AdView into it. A row of type 0 is a video card showing date, size and thumbnail,
 * whose card and share button forward clicks to the listener.
 */
package ru.garbetor.screenvideorecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.AdView;

import java.util.List;

import ru.garbetor.screenvideorecorder.f.VideoItem;

public class VideoListAdapter extends ListAdapter<Object, RecyclerView.ViewHolder> {

    /**
     * Pairs are checked by type first: if either item is not a VideoItem, the pair counts as the
     * same item but never as the same contents, so DiffUtil reports a change at that position
     * rather than a move.
     */
    private static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            if (!(oldItem instanceof VideoItem) || !(newItem instanceof VideoItem))
                return false;
            VideoItem item1 = (VideoItem) oldItem;
            VideoItem item2 = (VideoItem) newItem;
            // Contents match only when path and dateText are equal and the old thumbnail is
            // non-null and pixel-equal by Bitmap.sameAs. An old item without a thumbnail therefore
            // always counts as changed, and its row is rebound.
            return item1.path.equals(item2.path)
                    && item1.thumbnail != null && item1.thumbnail.sameAs(item2.thumbnail)
                    && item1.dateText.equals(item2.dateText);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            if (!(oldItem instanceof VideoItem) || !(newItem instanceof VideoItem))
                return true;

            VideoItem item1 = (VideoItem) oldItem;
            VideoItem item2 = (VideoItem) newItem;
            // A video's identity is its media store row id, so a re-queried row with a new date is
            // still the same item.
            return item1.id == item2.id;
        }
    };

    /**
     * Built with this adapter as its update callback, so diff results arrive as notifyItem events
     * on this adapter.
     */
    private final AsyncListDiffer<Object> differ = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    /**
     * May be null; both click handlers check it before calling.
     */
    private final ListVideoItemFragment.ItemInteractionListener listener;

    /**
     * Reads the same list that getItemCount sizes, so positions agree; a position outside it
     * throws IndexOutOfBoundsException.
     */
    protected Object getItemAt(int position) {
        return differ.getCurrentList().get(position);
    }


    public VideoListAdapter(ListVideoItemFragment.ItemInteractionListener listener, Context context) {
        super(DIFF_CALLBACK);

        this.listener = listener;
    }

    public Object getItem(int position) {
        return getItemAt(position);
    }


    /**
     * Submits a list of items to be displayed.
     * <p>
     * The method returns immediately, while the diff between the old list and the newList is
     * computed in a background thread. Modifying the contents of the list won't have any effect
     * on the items already on display.
     * <p>
     * If a list is already being displayed, a diff will be computed on a background thread, which
     * will dispatch Adapter.notifyItem events on the main thread.
     *
     * @param list The new list to be displayed.
     */
    public void submitList(List<Object> list) {
        differ.submitList(list);
    }


    @Override
    public int getItemCount() {
        // Overridden so the count comes from the differ field, the same list that submitList
        // updates.
        return differ.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for an AdView and 0 for anything else; onCreateViewHolder and onBindViewHolder
        // only test for zero versus nonzero.
        return getItemAt(position) instanceof AdView ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        AppLog.debug("onBindViewHolder " + Thread.currentThread());

        if (getItemViewType(position) != 0) {
            final AdViewHolder holderAd = (AdViewHolder) holder;
            final AdView adView = (AdView) getItemAt(position);
            final ViewGroup parent = (ViewGroup) holderAd.itemView;

            // A recycled container may still hold an earlier ad; clearing it keeps at most one ad
            // in each row.
            if (parent.getChildCount() > 0) {
                parent.removeAllViews();
            }
            // A View can have only one parent, and addView throws IllegalStateException if it
            // already has one, so the ad is first detached from whatever row held it.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);

            }

            parent.addView(adView);


        } else {

            final VideoItem videoItem = (VideoItem) getItemAt(position);
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoHolder.item = videoItem;
            // The id and mime type are copied into final locals, so a later share tap uses the
            // values from this bind.
            final long id = videoItem.id;
            final String mimeType = videoItem.mimeType;
            videoHolder.descriptionView.setText(videoItem.dateText);
            videoHolder.contentView.setText(videoItem.getSizeText());
            videoHolder.thumbnailView.setImageBitmap(videoItem.thumbnail);

            // The listeners are replaced on every bind, so a recycled holder never fires for the
            // item it showed before.
            videoHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onShareVideo(id, mimeType);
                    }
                }
            });

            videoHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onVideoClick(videoItem);
                    }
                }
            });

        }


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType.
        if (viewType != 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.banner_ad_container, parent, false);
            return new AdViewHolder(v);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_list_video_item_card, parent, false);
            return new VideoViewHolder(view);
        }

    }


    /**
     * Holds one video card's views; card is the root itemView and takes the tap.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public final View card;
        public final ImageView thumbnailView;
        public final TextView descriptionView;
        public final TextView contentView;
        public final ImageView shareButton;
        public VideoItem item;


        public VideoViewHolder(View view) {
            super(view);
            card = view;
            thumbnailView = view.findViewById(R.id.thumbnail);
            descriptionView = view.findViewById(R.id.description);
            contentView = view.findViewById(R.id.content);
            shareButton = view.findViewById(R.id.shareView);

        }


        @Override
        public String toString() {
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }

    /**
     * The itemView is the ad container that onBindViewHolder fills.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        AdViewHolder(@NonNull View itemView) {
            super(itemView);

        }
    }
}

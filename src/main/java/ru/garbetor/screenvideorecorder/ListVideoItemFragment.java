package ru.garbetor.screenvideorecorder;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import ru.garbetor.screenvideorecorder.f.VideoItem;
import ru.garbetor.screenvideorecorder.f.VideoListViewModel;
import ru.garbetor.screenvideorecorder.monetization.BannerAdController;

/**
 * The first destination: the recorded videos with one banner at the top. A card shares or opens
 * its video, and swiping it away deletes the video.
 */
public class ListVideoItemFragment extends Fragment {

    /**
     * What a video card asks for; VideoListAdapter calls it on the card's clicks.
     */
    public interface ItemInteractionListener {
        void onShareVideo(long id, String mimeType);

        void onVideoClick(VideoItem item);
    }

    private VideoListViewModel viewModel;
    private VideoListAdapter adapter;
    /**
     * Made once per fragment, so the list's view can be rebuilt without a new ad.
     */
    private AdView bannerAdView;
    private BannerAdController bannerAdController;

    private final ItemInteractionListener interactionListener = new ItemInteractionListener() {
        @Override
        public void onShareVideo(long id, String mimeType) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        }

        @Override
        public void onVideoClick(VideoItem item) {
            Intent intent = ThumbnailActivity.createIntent(requireContext());
            intent.putExtra("extra_thumbnail_uri",
                    ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id));
            intent.putExtra("extra_thumbnail_mime", item.mimeType);
            startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavHostFragment.findNavController(ListVideoItemFragment.this)
                        .navigate(R.id.action_FirstFragment_to_SecondFragment);
            }
        });

        if (bannerAdView == null) {
            bannerAdView = new AdView(requireContext(), null);
            bannerAdController = new BannerAdController(requireContext(), bannerAdView,
                    "YANDEX_AD_UNIT_ID_3", AdSize.BANNER_320x100);
            bannerAdController.refreshAd();
        }

        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VideoListAdapter(interactionListener, getContext());
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(swipeToDelete).attachToRecyclerView(recyclerView);

        viewModel = new ViewModelProvider(this).get(VideoListViewModel.class);
        viewModel.getVideos().observe(getViewLifecycleOwner(), new Observer<List<Object>>() {
            @Override
            public void onChanged(List<Object> videos) {
                List<Object> items = new ArrayList<>(videos);
                items.add(0, bannerAdView);
                adapter.submitList(items);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerAdController.resumeAd();
    }

    @Override
    public void onPause() {
        bannerAdController.pauseAd();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (bannerAdController != null) {
            bannerAdController.destroyAd();
        }
        super.onDestroy();
    }

    /**
     * Swiping a video card either way deletes its video; the banner can't be swiped. The media
     * store's change notice then reloads the list.
     */
    private final ItemTouchHelper.SimpleCallback swipeToDelete =
            new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof VideoListAdapter.AdViewHolder) {
                return 0;
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            VideoItem item = (VideoItem) adapter.getItem(viewHolder.getAdapterPosition());
            viewModel.deleteVideoById(item.id);
        }
    };
}

/*
 * Binds a list of saved videos into grid cells, each with a thumbnail, an optional duration footer
 * and a delete button. Tapping a thumbnail sends every path, in list order, plus the tapped
 * position to VideoPlayerActivity. Deleting asks for confirmation, removes the file and its entry
 * from the list held by the adapter, refreshes the grid and asks the media scanner to rescan the
 * path. Click listeners capture the position at bind time, so the list and those positions must
 * stay in step.
 */
package com.lanlevio.videos.downloaders;

import model.VideoDetails;

import utils.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    Activity activity;
    List<VideoDetails> videos;
    /**
     * Reused across taps; openPlayer clears and refills it each time.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    private ViewHolder lastHolder;
    private View inflatedView;

    public GalleryAdapter(Activity activity, List<VideoDetails> videos) {
        this.videos = videos;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each call inflates a new row, and lastHolder and inflatedView keep only the latest one.
        inflatedView = LayoutInflater.from(activity).inflate(R.layout.row_gallery_item, parent, false);
        lastHolder = new ViewHolder(inflatedView);
        return lastHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Glide.with(activity).load(videos.get(position).getUri()).into(holder.thumbnail);

        // A null or empty URI shows the app logo instead of a loaded image.
        if (videos.get(position).getUri() != null && !videos.get(position).getUri().toString().isEmpty()){
            Glide.with(activity)
                    .load(videos.get(position)
                            .getUri())
                    .into(holder.thumbnail);
            Log.e("IF===============> ", position + "");
        }else {
            Log.e("ELSE===============> ", position + "");
            holder.thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.app_logo));
        }
        // The background behind the thumbnail comes from AppUtils.setColor for this position.
        holder.thumbnail.setBackground(AppUtils.setColor(activity, position));

        // A missing or empty duration hides the footer; loadVideos sets a null duration for
        // non-mp4 files.
        if (videos.get(position).getDuration() != null && !videos.get(position).getDuration().isEmpty()){
            holder.footer.setVisibility(View.VISIBLE);
            holder.durationText.setText(videos.get(position).getDuration());
        }else {
            holder.footer.setVisibility(View.GONE);
        }

        holder.thumbnail.setOnClickListener(v -> btnNextActivityClick(position));

        holder.deleteButton.setOnClickListener(v -> {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setMessage("Are you sure you want to delete this File?");
            alertDialogBuilder.setInverseBackgroundForced(true);
            alertDialogBuilder.setPositiveButton("Yes", (dialog, which) -> {
                File file = new File(videos.get(position).getPath());
                try {
                    // If the file is already gone, the list is left as is and the dialog just
                    // closes.
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        // The entry is removed whenever the file existed, even if delete()
                        // returned false. notifyDataSetChanged then rebinds every row, so the
                        // captured positions match the shortened list.
                        videos.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, videos.size());
                        notifyDataSetChanged();

                        Toast.makeText(activity, "File was Deleted", Toast.LENGTH_SHORT).show();

                        // Only a successful delete triggers the media scan.
                        if (deleted) {
                            // Rescan the removed file so the media store drops it
                            String deletedPath = file.getPath();
                            String[] paths = new String[]{deletedPath, deletedPath};
                            String[] mimeTypes = new String[]{"image/jpg", "video/mp4"};
                            MediaScannerConnection.scanFile(activity, paths, mimeTypes, new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onMediaScannerConnected() {
                                }

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.d("Video path: ", path);
                                }
                            });
                        }
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void btnNextActivityClick(int videoPosition) {
        openPlayer(videoPosition);
    }

    private void openPlayer(int videoPosition) {
        // The player receives the paths in list order, so the position picks the tapped video.
        videoPaths.clear();
        for (VideoDetails video : videos) {
            videoPaths.add(video.getPath());
        }
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putStringArrayListExtra("video_path", videoPaths);
        // The position travels as a string, so the third row sends "2".
        intent.putExtra("position", String.valueOf(videoPosition));
        activity.startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView never reuses
        // one row's holder for another position and builds a holder per row.
        return position;
    }

    /**
     * Looks up the four row views once per inflated row, so binding does no view searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail, deleteButton;
        private FrameLayout footer;
        private TextView durationText;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_video_thumb);
            footer = itemView.findViewById(R.id.frm_footer);
            durationText = itemView.findViewById(R.id.txt_time);
            deleteButton = itemView.findViewById(R.id.img_delete);

        }
    }

}

package com.weldelix.newplaylistmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Plays the file in the "SongPath" argument while the dialog is open. "Title" and "Album" are
 * shown as given, and the cover is read from the media store when "Album_id" names an album
 * there. Any of them may be missing.
 */
public class PlaySongFragment extends DialogFragment {
    private MediaPlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String title = args.getString("Title");
        String album = args.getString("Album");

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.image_width) / 8;
        layout.setPadding(pad, pad, pad, pad);

        ImageView cover = new ImageView(getActivity());
        int size = getResources().getDimensionPixelSize(R.dimen.image_width) * 2;
        cover.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap art = loadAlbumArt(args.getString("Album_id"));
        if (art != null) {
            cover.setImageBitmap(art);
        } else {
            cover.setImageResource(R.drawable.noalbumart);
        }
        layout.addView(cover);

        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        layout.addView(titleView);
        TextView albumView = new TextView(getActivity());
        albumView.setText(album != null ? album : getString(R.string.unknown));
        layout.addView(albumView);

        if (getDialog() != null) {
            getDialog().setTitle(title);
        }

        // A file the player cannot open leaves the dialog showing without sound.
        try {
            player = new MediaPlayer();
            player.setDataSource(args.getString("SongPath"));
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layout;
    }

    /**
     * Returns null when the id is missing, not a number, or the album has no art.
     */
    private Bitmap loadAlbumArt(String albumId) {
        Bitmap bitmap = null;
        try {
            long id = Long.parseLong(albumId);
            if (id > 0) {
                Uri artUri = Uri.parse("content://media/external/audio/albumart/" + id);
                InputStream input = getActivity().getContentResolver().openInputStream(artUri);
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public void onDestroyView() {
        // Playback stops when the dialog goes away.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }
}

package com.weldelix.newplaylistmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This is the adapter for the navigation drawer.
 */

public class NavDrawerAdapter
        extends RecyclerView.Adapter<NavDrawerAdapter.NavViewHolder> {

    private static String logTag = "Nav_drawer_Adapter";

    String albumArtPath;
    String headerImagePath;

    /* Helper called when a stored drawer image cannot be loaded */
    private SelectionPreferenceActivity activityHelper = new SelectionPreferenceActivity();;


    /* The list of menu options for the navigation drawer */
    private String[] rowTitles;

    /* A simple name for the user.  */
    private String headerName;

    /* Email address shown in the header */
    private String headerEmail;

    /* Icons for the menu items */
    private int[] rowIcons;

    /* Holds a reference to the parent Context object */
    Context context;

    /* The resource used as a placeholder for the circular image in the navigation drawer header
     * when no album art path is set.
     */
    private int placeholderImageRes;


    /**
     * Returns null for any view type other than 0 or 1.
     */
    @Override
    public NavViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(NavViewHolder navViewHolder, int position) {
        bindItem(navViewHolder, position);
    }

    /* This is the constructor method */
    NavDrawerAdapter(String[] a_rowTitles,
                     int[] a_rowIcons,
                     String a_headerName,
                     String a_headerEmail,
                     int a_placeholderImage,
                     String albumArtPath,
                     String headerImagePath,
                     Context a_context)
    {
        rowTitles = a_rowTitles;
        rowIcons = a_rowIcons;
        headerName = a_headerName;
        headerEmail = a_headerEmail;
        placeholderImageRes = a_placeholderImage;
        this.albumArtPath = albumArtPath;
        this.headerImagePath = headerImagePath;
        context = a_context;
    }

    /**
     * Holds either the header views (viewType 0) or the icon and label of a menu row (viewType 1).
     * bindItem chooses which fields to fill by this viewType.
     */
    public static class NavViewHolder extends RecyclerView.ViewHolder {
        TextView rowText;
        ImageView rowIcon;
        RelativeLayout headerLayout;
        TextView nameView;
        TextView emailView;
        ImageView circleImage;
        int viewType;


        /* The NavViewHolder constructor, looks up the views of a row of the
         * navigation drawer.
         *
         * @view the inflated row View
         * @viewType determines if the view is for a Header row (type 0) or an ordinary,
         *        menu item row (type 1). The menu item rows have an icon and a text label.
         */
        public NavViewHolder(View view, int viewType) {

            // Only the fields for this row's type are looked up. The other type's fields stay
            // null.
            super(view);

            /* A menu item row will have a text label and an image */
            if (viewType == 1) {
                rowText = (TextView) view.findViewById(R.id.rowText);
                rowIcon = (ImageView) view.findViewById(R.id.rowIcon);
                this.viewType = 1;

            /* A header row has a name, an email address, a header background
             * and a circular image.
             * */
            } else {
                headerLayout = (RelativeLayout) view.findViewById(R.id.nav_header);
                nameView = (TextView) view.findViewById(R.id.name);
                emailView = (TextView) view.findViewById(R.id.email);
                circleImage = (ImageView) view.findViewById(R.id.circleView);
                this.viewType = 0;
            }
        }

    }


    /* Create the ViewHolder for the Navigation Drawer.
     * View type 0 is the Header item */
    public NavViewHolder inflateViewHolder(final ViewGroup parent, int viewType) {
        NavViewHolder holder = null;
        final View itemView;
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.nav_drawer_list_item_row, parent, false);
            holder = new NavViewHolder(itemView, viewType);
        } else if (viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.nav_header,
                    parent,
                    false);
            holder = new NavViewHolder(itemView, viewType);

            /* Set an onclick listener on the header background. */
            RelativeLayout headerBackground =
                    (RelativeLayout) itemView.findViewById(R.id.nav_header);
            headerBackground.setOnClickListener(new View.OnClickListener() {
                /* Starts showGalleryforDrawerActivity with the extra "picture" set to "header"
                 * (this flag identifies what type of image will be selected), so the user
                 * can pick a picture for the header of the navigation drawer.
                 */
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, showGalleryforDrawerActivity.class);
                    // The "picture" extra tells the gallery activity which drawer image the chosen
                    // picture replaces.
                    intent.putExtra("picture", "header");
                    context.startActivity(intent);
                }
            });

            /* Set an onclick listener on the email row in the nav_header */
            TextView emailView = (TextView) itemView.findViewById(R.id.email);
            emailView.setOnClickListener(new View.OnClickListener() {

                /* Opens a chooser to send an email */
                @Override
                public void onClick(View v) {
                    sendEmail();
                }
            });

            /* Set an onclick listener on the circle view for the nav_header */
            ImageView circleView = (ImageView) itemView.findViewById(R.id.circleView);
            circleView.setOnClickListener(new View.OnClickListener() {
                /* Starts showGalleryforDrawerActivity with the extra "picture" set to "circle"
                 * (this flag identifies what type of image will be selected), so the user
                 * can pick a picture for the circular part of the navigation drawer header.
                 */
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, showGalleryforDrawerActivity.class);
                    intent.putExtra("picture", "circle");
                    context.startActivity(intent);
                }
            });
        }
        return holder;
    }

    public void bindItem(NavViewHolder holder, int position) {
        if (holder.viewType == 1) {
            // Position 0 is the header, so menu row n uses index n - 1 of rowTitles and rowIcons.
            holder.rowText.setText(rowTitles[position - 1]);
            holder.rowIcon.setImageResource(rowIcons[position - 1]);
        } else {
            Bitmap inThumb;

            // A null path shows the placeholder. A path that fails to decode clears the stored
            // circle path, so later binds can fall back to the placeholder once albumArtPath is
            // reloaded.
            if (albumArtPath != null) {
                try {
                    Resources res = context.getResources();

                    /* Use scaled down bitmaps to reduce bloat */
                    int targetW = res.getDimensionPixelSize(
                            R.dimen.albumart_image_width);
                    int targetH = res.getDimensionPixelSize(
                            R.dimen.albumart_image_height);


                    inThumb = decodeScaledBitmap(albumArtPath, targetW, targetH);
                    if (inThumb == null) {
                        // A missing or unreadable file decodes to null: clear the path, show the placeholder.
                        activityHelper.setDrawerPicture(null, context);
                        holder.circleImage.setImageResource(placeholderImageRes);
                    } else {
                        holder.circleImage.setImageBitmap(inThumb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activityHelper.setDrawerPicture(null, context);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    activityHelper.setDrawerPicture(null, context);
                }

            } else {
                holder.circleImage.setImageResource(placeholderImageRes);
            }
            Resources res = context.getResources();

            int targetW = res.getDimensionPixelSize(
                    R.dimen.nav_header_image_width);
            int targetH = res.getDimensionPixelSize(
                    R.dimen.nav_header_image_height);

            // As for the circle image, a failed decode clears the stored header path. Without a
            // path, the blue02 drawable is used instead.
            if (headerImagePath != null) {
                try {
                    inThumb = decodeScaledBitmap(headerImagePath, targetW, targetH);
                    if (inThumb == null) {
                        // A missing or unreadable file decodes to null: clear the path, show blue02.
                        activityHelper.setNavHeaderBackground(null, context);
                        holder.headerLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.blue02));
                    } else {
                    BitmapDrawable drawable=new BitmapDrawable(context.getResources(),inThumb);
                    holder.headerLayout.setBackground(drawable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activityHelper.setNavHeaderBackground(null, context);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    activityHelper.setNavHeaderBackground(null, context);
                }
            } else {
                holder.headerLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.blue02));
            }
            holder.nameView.setText(headerName);
            holder.emailView.setText(headerEmail);
        }
    }



    /* The following two static methods are for providing scaled-down images for
     * the album art and the nav drawer image header.
     */
    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
        // The first pass reads only the width and height, so no pixels are allocated. The second
        // pass decodes with the sample size worked out from those dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // BitmapFactory returns null when the file cannot be decoded.
        Bitmap temp = BitmapFactory.decodeFile(path, options);
        return temp;
    }

    /**
     * Returns a power of two, or 1 when the image already fits. For example, 2000x1500 with a
     * request of 200x150 gives 8, and the image is decoded at 250x187.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubling stops before the halved size falls below the request, so the decoded bitmap
            // is never smaller than requested in either dimension.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /* Returns the total number of items in the navigation drawer, +1 for
     * the header  */
    public int getItemCount() {
        // One more than rowTitles because the header takes position 0.
        return rowTitles.length + 1;
    }

    /* Returns the view type for a position. Here, position 0
     * is the Header, and all other positions are standard menu items */
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        }
        return 1;
    }

    /* Used by getItemViewType to identify whether position 0 is the Header */
    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /* Allows email to be sent */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("text/plain");
        String addressArray[] =
                {context.getString(R.string.email)};
        intent.putExtra(Intent.EXTRA_EMAIL, addressArray);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "New Playlist Manager");

        // A device without an app that accepts ACTION_SEND shows a toast instead of crashing.
        try {
            context.startActivity(Intent.createChooser(intent,
                    "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }
}

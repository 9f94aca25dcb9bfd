/*
 * Builds the about screen: version text, underlined links for rating, donating and the open-source
 * library list, a row of four social icons, the app icon and a +1 button. Icon sizes come from
 * getImageSize, which splits the screen width four ways; setLayoutParams applies that size with
 * margins, and Universal Image Loader decodes each asset slightly smaller, attaching an oval
 * pressed/focused background only once its bitmap arrives. The PlusClient is built in
 * onCreateView, connected in onStart, disconnected in onStop and handed to the +1 button in
 * onResume, so onCreateView must run before those later lifecycle calls.
 */
package de.pelnotro.onlineradio.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.pelnotro.onlineradio.FragmentHost;
import de.pelnotro.onlineradio.OnlineRadio;
import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class About extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    /**
     * Host activity captured in onCreateView; the image, size and density helpers read resources
     * and display metrics through it.
     */
    private Activity mActivity;
    private int clickCount;

    private PlusClient mPlusClient;

    // +1 button for the app's store listing
    private PlusOneButton mPlusOneStandardButtonWithAnnotation;
    private static final int PLUS_ONE_REQUEST_CODE = 0;
    private static final String URL = "https://play.google.com/store/apps/details?id=de.pelnotro.onlineradio";

    public About() {
        // Required empty constructor
    }

    public static About newInstance() {
        return new About();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_about, container, false);
        mActivity = getActivity();
		
		ImageView mIconView = (ImageView) v.findViewById(R.id.iconView);
        TextView mVersionText = (TextView) v.findViewById(R.id.versionView);
        TextView mRateText = (TextView) v.findViewById(R.id.rateAppView);
        TextView mDonateText = (TextView) v.findViewById(R.id.donateView);
        TextView mOpenSourceLibs = (TextView) v.findViewById(R.id.openSourceLibActivityOpener);

        mVersionText.setText("Version " + Utils.getVersionName(mActivity));
        // OR-ing in UNDERLINE_TEXT_FLAG keeps whatever paint flags the views already have while
        // underlining them as links.
        mRateText.setPaintFlags(mRateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mDonateText.setPaintFlags(mDonateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mOpenSourceLibs.setPaintFlags(mOpenSourceLibs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        final ImageView mSocialGooglePlus = (ImageView) v.findViewById(R.id.imageViewGPlus);
        final ImageView mSocialFacebook = (ImageView) v.findViewById(R.id.imageViewFacebook);
        final ImageView mSocialTwitter = (ImageView) v.findViewById(R.id.imageViewTwitter);
        final ImageView mSocialRss = (ImageView) v.findViewById(R.id.imageViewRss);
        // Bitmaps are decoded 3 dp smaller than the slot so the icon sits inside the oval
        // background, which createStateListDrawable draws at the full slot size.
        final int imageSizePx = getImageSize(mActivity) - Utils.convertDpToPixel(3, mActivity);

        // The margins are applied from a background thread via runOnUiThread, so the views may get
        // their final size after this method has returned.
        setLayoutParams(mActivity, mSocialGooglePlus, mSocialFacebook, mSocialTwitter, mSocialRss);

        // Cached in memory and on disc so later loads of the same assets can be served from the
        // caches.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        String imageUriGooglePlus = "assets://social_googleplus.png";
        String imageUriFacebook = "assets://social_facebook.png";
        String imageUriTwitter = "assets://social_twitter.png";
        String imageUriRss = "assets://social_rss.png";

        ImageLoader imageLoader = ImageLoader.getInstance();
        // One square target size is shared by all four loads.
        ImageSize targetSize = new ImageSize(imageSizePx, imageSizePx);
        // The background is set in the completion callback together with the bitmap, so a load
        // that never completes leaves the view with neither; the same pattern repeats for the
        // other three icons.
        imageLoader.loadImage(imageUriGooglePlus, targetSize, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setImageBackground(mSocialGooglePlus, createStateListDrawable(getImageSize(mActivity)));
                mSocialGooglePlus.setImageBitmap(loadedImage);
            }
        });
        imageLoader.loadImage(imageUriFacebook, targetSize, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setImageBackground(mSocialFacebook, createStateListDrawable(getImageSize(mActivity)));
                mSocialFacebook.setImageBitmap(loadedImage);
            }
        });
        imageLoader.loadImage(imageUriTwitter, targetSize, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setImageBackground(mSocialTwitter, createStateListDrawable(getImageSize(mActivity)));
                mSocialTwitter.setImageBitmap(loadedImage);
            }
        });
        imageLoader.loadImage(imageUriRss, targetSize, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setImageBackground(mSocialRss, createStateListDrawable(getImageSize(mActivity)));
                mSocialRss.setImageBitmap(loadedImage);
            }
        });

        // The app icon is decoded straight from a raw resource rather than through the image
        // loader; the stream is closed after decoding, and a failure to close is ignored because
        // the bitmap is already in memory.
        InputStream icon = getResources().openRawResource(R.raw.ic_about);
        Bitmap bitmap = BitmapFactory.decodeStream(icon);
        try {
            icon.close();
        } catch (IOException e) {
            // ignore
        }
        mIconView.setImageBitmap(bitmap);
		
		mIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount++;
                switch (clickCount) {
                    default:
                        break;
                }
            }
        });
        mRateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openPlayStore(mActivity, OnlineRadio.PACKAGE_NAME);
            }
        });
        mDonateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The donation link comes from a string resource.
                Utils.openWebURL(mActivity, getResources().getString(R.string.PayPalLink));
            }
        });

        // Each social icon opens its fixed web address through Utils.openWebURL.
        mSocialGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openWebURL(mActivity, "https://plus.google.com/000000000000000000000/posts");
            }
        });
        mSocialFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openWebURL(mActivity, "https://facebook.com/exampledev");
            }
        });
        mSocialTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openWebURL(mActivity, "https://twitter.com/exampledev");
            }
        });
        mSocialRss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openWebURL(mActivity, "http://exampledev.example");
            }
        });

        mOpenSourceLibs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Start up an activity with Open Source information
                Intent i = new Intent(mActivity, FragmentHost.class);
                // Starts FragmentHost carrying START_ID_LIBRARIES and a started-from-about flag as
                // extras.
                i.putExtra(Utils.INTENT_START_ID, Utils.START_ID_LIBRARIES);
                i.putExtra(Utils.INTENT_STARTED_FROM_ABOUT, true);
                startActivity(i);
            }
        });

        // clearScopes builds the client without any requested scopes.
        mPlusClient = new PlusClient.Builder(mActivity, this, this)
                .clearScopes()
                .build();
        mPlusOneStandardButtonWithAnnotation = (PlusOneButton) v.findViewById(R.id.plusOneButton);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with disconnect in onStop, so the client is connected only while the fragment is
        // started.
        mPlusClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the state of the +1 button each time the fragment is resumed.
        mPlusOneStandardButtonWithAnnotation.initialize(mPlusClient, URL, PLUS_ONE_REQUEST_CODE);
    }

    @Override
    public void onStop() {
        super.onStop();
        mPlusClient.disconnect();
    }

    /* Plus connection callbacks */

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Makes the background shown behind a social icon: a filled oval of the given pixel size in
     * holo_blue_light while pressed or focused, and no drawable otherwise. States are matched in
     * the order they were added, so the empty catch-all state must stay last or it would hide the
     * other two.
     */
    private StateListDrawable createStateListDrawable(int size) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        OvalShape ovalShape = new OvalShape();
        // resize fixes the oval's bounds to size by size so the circle matches the icon slot.
        ovalShape.resize(size, size);
        ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
        shapeDrawable.getPaint().setColor(mActivity.getResources().getColor(R.color.holo_blue_light));

        // Add the state_pressed state to shapeDrawable
        stateListDrawable.addState(new int[]{
                android.R.attr.state_pressed}, shapeDrawable);

        // Add the state_focused state to shapeDrawable
        stateListDrawable.addState(new int[]{
                android.R.attr.state_focused}, shapeDrawable);

        // Add the empty-state (default) to a null drawable to render the normal,
        //  unpressed icon.
        stateListDrawable.addState(new int[]{}, null);

        return stateListDrawable;
    }

    /**
     * setBackground exists only from Jelly Bean on; older devices use setBackgroundDrawable, and
     * the lint annotation silences the API-level warning for the newer call.
     */
    @SuppressLint("NewApi")
    private static void setImageBackground(ImageView imageView, Drawable drawable) {
        if (Utils.hasJellyBean()) {
            imageView.setBackground(drawable);
        } else
            imageView.setBackgroundDrawable(drawable);
    }

    /**
     * Builds three margin sets so the row of four icons gets 16 dp outer margins at both ends, 4
     * dp on each inner side and 8 dp above and below; the two middle icons share one params
     * object. The params are built off the UI thread and applied through runOnUiThread, since
     * views may only be changed on the UI thread.
     */
    private void setLayoutParams(final Activity activity, final ImageView googlePlus, final ImageView facebook, final ImageView twitter, final ImageView rss) {
        final int imageSizePx = getImageSize(activity);
        final float density = getDensity(activity);
        new Thread(new Runnable() {
            public void run() {
                final LinearLayout.LayoutParams layoutParamsLeft = new LinearLayout.LayoutParams(imageSizePx, imageSizePx);
                // dp to px with rounding: at density 1.5, 8 dp gives (int)(12 + 0.5) = 12 px and
                // 16 dp gives (int)(24 + 0.5) = 24 px.
                layoutParamsLeft.topMargin = (int) (8 * density + 0.5f);
                layoutParamsLeft.leftMargin = (int) (16 * density + 0.5f);
                layoutParamsLeft.rightMargin = (int) (4 * density + 0.5f);
                layoutParamsLeft.bottomMargin = (int) (8 * density + 0.5f);

                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageSizePx, imageSizePx);
                layoutParams.topMargin = (int) (8 * density + 0.5f);
                layoutParams.leftMargin = (int) (4 * density + 0.5f);
                layoutParams.rightMargin = (int) (4 * density + 0.5f);
                layoutParams.bottomMargin = (int) (8 * density + 0.5f);

                final LinearLayout.LayoutParams layoutParamsRight = new LinearLayout.LayoutParams(imageSizePx, imageSizePx);
                layoutParamsRight.topMargin = (int) (8 * density + 0.5f);
                layoutParamsRight.leftMargin = (int) (4 * density + 0.5f);
                layoutParamsRight.rightMargin = (int) (16 * density + 0.5f);
                layoutParamsRight.bottomMargin = (int) (8 * density + 0.5f);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googlePlus.setLayoutParams(layoutParamsLeft);
                        facebook.setLayoutParams(layoutParams);
                        twitter.setLayoutParams(layoutParams);
                        rss.setLayoutParams(layoutParamsRight);
                    }
                });
            }
        }).start();
    }

    /**
     * Width in px of one icon slot: the screen width in dp minus 64 dp, split into four, capped at
     * 78 dp, then converted back to px with rounding. For example, 1080 px at density 3 is 360 dp,
     * (360 - 64) / 4 = 74 dp, and 74 * 3 + 0.5 gives 222 px; at 1440 px and density 2 the 164 dp
     * result is capped to 78 dp, giving 156 px.
     */
    private int getImageSize(Context context) {
        DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
        float imageWidthDp = ((mDisplayMetrics.widthPixels / mDisplayMetrics.density) - 64) / 4;
        if (imageWidthDp > 78)
            imageWidthDp = 78;
        return (int) (imageWidthDp * mDisplayMetrics.density + 0.5f);
    }

    /**
     * Scale factor from dp to px, used for the margins in setLayoutParams.
     */
    private float getDensity(Context context) {
        DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
        return mDisplayMetrics.density;
    }
}

/*
 * Runs the photo editing screen: it builds a GraffitiView from the image URI stored in
 * preferences, or from a picker result, and places it in the edit container, while the menu
 * buttons switch that view between adjust and move modes. Saving goes through SaveTask, which
 * captures the view's output bitmap on the UI thread and writes a JPEG in the background, to
 * MediaStore on API 30+ or to a folder under Pictures otherwise. onSaveFinished then scans the
 * file, builds a shareable URI and opens ASave, an interstitial or the rating prompt. The state
 * field keeps clicks and the back key out while a save runs. Banner and interstitial ads are
 * requested according to the consent mode.
 */
package dorvario.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AEdit extends Activity implements View.OnClickListener {

    /**
     * 広告
     */
    boolean adAllowed = true;
    /**
     * Banner view, created in setupAds and destroyed in onDestroy.
     */
    AdView adView;
    int tapCount = 0;

    /**
     * Null when the consent mode is -10, because setupInterstitialAd returns before creating it.
     */
    private InterstitialAd interstitialAd;

    /**
     * Set only after the first interstitial load has been requested, so onSaveFinished never shows
     * an ad that was never set up.
     */
    private boolean interstitialReady = false;

    /**
     * Set true in onResume and false in onStop, so a save that finishes while the screen is hidden
     * starts no activity and shows no ad.
     */
    private boolean resumed = true;

    /**
     * Whether the rating prompt may be shown; read from preferences and forced off outside the
     * Japanese locale in onCreate.
     */
    private boolean askRatings = true;

    /**
     * Save counter read from preferences; onSaveFinished asks for a rating when it is 3 mod 4.
     */
    private int savedCount;

    /**
     * Output bitmap owned by this activity, captured from the view in SaveTask.onPreExecute and
     * recycled before the next capture and in onDestroy.
     */
    private Bitmap bitmap;

    private final int stateIdle = 12;
    private final int stateSaving = 13;
    private final int stateBusy = 14;
    /**
     * Any value other than stateIdle makes onClick ignore every button, and the back key only
     * opens the exit dialog while idle.
     */
    private int state = stateIdle;

    /**
     * Request code for ASave; onActivityResult returns to the top screen on RESULT_OK and
     * otherwise reloads the rating counters.
     */
    private final int requestSave = 222;
    /**
     * Only this action fills the exit dialog with a message and Yes/No buttons.
     */
    private final int dialogExit = 22;

    /**
     * Set from the crop screen's intent extra in onCreate and cleared whenever a new image is
     * picked.
     */
    public boolean fromCrop = false;

    /**
     * ACTION_PICK is used before KitKat and ACTION_GET_CONTENT after it; onActivityResult treats
     * both request codes the same way.
     */
    private final int requestPick = 111;
    private final int requestGetContent = 112;
    private final int apiLevelR = 30;
    private final boolean enabled = true;

    /**
     * Cleared by finishIfNotLoaded; LoadTask.onPostExecute checks it to decide whether to show the
     * loaded view or to treat the load as failed.
     */
    boolean isActive = true;
    /**
     * True from LoadTask.onPreExecute until the task completes or is cancelled, so
     * finishIfNotLoaded can defer to the running task.
     */
    boolean isLoadingImage = false;

    /**
     * 選択されているメニューボタンのボタンのID
     */
    int selectedMenuId;
    /**
     * 選択されているメニューボタンの文字(TextView:~_txt_~~)のID
     */
    private int selectedTextId;

    /**
     * Sub-menu panel currently shown; onClick compares against it, so tapping the active menu
     * again does not re-run the animation.
     */
    private int selectedSubMenuId;

    /**
     * Editing view that holds the image; every button handler checks it for null because it exists
     * only after a load succeeds.
     */
    GraffitiView graffitiView;

    /**
     * Container that receives the GraffitiView and is resized to the view's dimensions.
     */
    private RelativeLayout layoutContainer;

    /**
     * Path of the last saved image: a filesystem path before API 30, or the path part of the
     * MediaStore record URI from API 30 on.
     */
    private String imagePath;
    /**
     * URI string handed to ASave, built from imagePath in onSaveFinished.
     */
    private String imageUri;

    // recycle Bitmap
    private void recycleBitmap(Bitmap bmp) {
        // Safe to call with null or with an already recycled bitmap; the gc call is only a hint to
        // free the pixel memory.
        if (bmp != null) {
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        System.gc();
    }

    /**
     * A failure while building the view shows the load error dialog.
     */
    private void loadImage(Uri loadUri) {
        // Builds the view on the UI thread and sizes the container to the view's reported width
        // and height, truncated to whole pixels.
        if (loadUri != null) {
            try {
                graffitiView = new GraffitiView(this, loadUri);
                layoutContainer.addView(graffitiView);
                setLayoutSize((int) graffitiView.getViewW(), (int) graffitiView.getViewH());
                graffitiView.invalidate();
            } catch (Exception e) {
                showLoadErrorDialog();
            }
        }
    }

    /**
     * バナー広告を設置します
     */
    private void setupAds(RelativeLayout adsSpace, RelativeLayout adsContainer, String adUnitId) {
        // The banner height in dp is converted to pixels, for example 50 dp at density 3.0 gives a
        // 150 px reserved space.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int bannerHeight = (int) (CommonUtils.getBannerHeightDp(getApplicationContext()) * metrics.density);

        ViewGroup.LayoutParams params = adsSpace.getLayoutParams();
        params.height = bannerHeight;

        adsSpace.setLayoutParams(params);

        adView = new AdView(this);
        adsContainer.addView(adView);
        loadBanner(adsContainer, adUnitId);
    }

    /**
     * Ads are skipped when CommonUtils disallows them at the current time or when the consent mode
     * is -10; mode 10 requests personalised ads, and any other mode sends npa=1 for
     * non-personalised ads.
     */
    private void loadBanner(RelativeLayout adsContainer, String adUnitId) {
        adAllowed = CommonUtils.shouldShowAd(getApplicationContext(), System.currentTimeMillis());
        if (!adAllowed) {
            return;
        }
        final int adMode = ConsentUtils.getAdMode(getApplicationContext());
        if (adMode == -10) {
            return;
        }
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getAdSize());

        final AdRequest adRequest;
        if (adMode == 10) {
            // 通常の広告
            adRequest = new AdRequest.Builder().build();
        } else {
            // NPA (非パーソナライズド) 広告
            final Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        adView.setAdListener(new BannerAdListener(this, adsContainer));
        adView.loadAd(adRequest);
    }

    final Context getSelf() {
        return this;
    }

    /**
     * The width is set on each listed view's existing layout params and reapplied so the layout
     * picks it up.
     */
    private void setButtonWidths(final ArrayList<Integer> buttonIdList, final int width) {
        for (final Integer id : buttonIdList) {
            ViewGroup.LayoutParams params = findViewById(id).getLayoutParams();
            params.width = width;
            findViewById(id).setLayoutParams(params);
        }
    }

    /**
     * Returns true only when the record was created, a stream opened and the JPEG compressed; on
     * an IOException the half-written record is deleted so no empty entry stays in the gallery.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private boolean saveToMediaStore(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String mimeType, String displayName) throws IOException {
        String relativePath = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name_folder);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH places the image under Pictures/<app folder> on devices that support
            // the column.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        }

        ContentResolver resolver = context.getContentResolver();
        OutputStream stream = null;
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            stream = resolver.openOutputStream(uri);

            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

            boolean saved = bitmap.compress(format, 100, stream);

            if (!saved) {
                throw new IOException("Failed to save bitmap.");
            }
            setImagePath(uri.getPath());
            return saved;
        } catch (NullPointerException e) {
            return false;
        } catch (IOException e) {
            // 作成済みのレコードを削除
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return false;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Prefers Pictures/<app folder>, then falls back to a folder of the same name at the storage
     * root if that one already exists, and only creates the Pictures folder when neither exists;
     * mkdir creates just the last level of the path.
     */
    private File getOutputFile(String outputFileName) {
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + getString(R.string.app_name_folder);
        File file = new File(dir);

        final String oldDir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name_folder);
        if (file.exists()) {
            return new File(dir, outputFileName);
        } else if (new File(oldDir).exists()) {
            return new File(oldDir, outputFileName);
        } else {
            if (!file.exists()) {
                file.mkdir();
            }

            return new File(file, outputFileName);
        }
    }

    /**
     * Uses the Material dialog theme from Lollipop on and the device default dialog theme before
     * it; the Yes button is handled by ExitDialogListener.
     */
    private void showExitDialog(int action) {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(AEdit.this, android.R.style.Theme_Material_Dialog));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(AEdit.this, android.R.style.Theme_DeviceDefault_Dialog));
        }
        if (action == dialogExit) {
            alertDialogBuilder.setMessage(getString(R.string.really_tfinish));
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new ExitDialogListener(this));
            alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
        }
        alertDialogBuilder.create();

        alertDialogBuilder.show();
    }

    /**
     * Animates only real transitions from GONE to VISIBLE or from VISIBLE to GONE, so a repeated
     * call, or a view left INVISIBLE, changes nothing.
     */
    private void animateView(int id, int visibility) {
        View view = findViewById(id);
        if (visibility == View.VISIBLE) {
            if (view.getVisibility() == View.GONE) {
                view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
                view.setVisibility(View.VISIBLE);
            }
        } else if (visibility == View.GONE) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called on the UI thread from SaveTask.onPostExecute; it must run after imagePath is set,
     * because both the media scan and the URI are built from it.
     */
    private void onSaveFinished(boolean result) {
        if (imagePath != null) {
            scanMedia(imagePath);
        }

        if (Build.VERSION.SDK_INT >= apiLevelR) {
            imageUri = "content://media" + imagePath;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(AEdit.this, getApplicationContext().getPackageName() + ".dorvario.photo.android.app.addquick.provider",
                    new File(imagePath)).toString();
        } else {
            imageUri = "file://" + Uri.parse(imagePath);
        }

        if (result) {
            if (resumed) {
                // 4回ごとに評価を依頼
                if (askRatings && savedCount != 0 && savedCount % 4 == 3) {
                    startSaveActivity(true);
                    CommonUtils.showToast(getApplicationContext(), getString(R.string.saved));
                } else {
                    // When the interstitial is loaded it is shown in place of ASave; otherwise
                    // ASave opens directly with the saved toast.
                    if (interstitialReady && interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        startSaveActivity(false);
                        CommonUtils.showToast(getApplicationContext(), getString(R.string.saved));
                    }
                }
            } else {
                // If the screen was stopped during the save, no activity is started; only the
                // adjust panel is made visible again.
                if (selectedSubMenuId == R.id.sub_adjust_menu) {
                    findViewById(R.id.sub_adjust_menu).setVisibility(View.VISIBLE);
                }
            }
        } else {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.error_saved));
        }
        // State returns to idle for success and failure alike, so the buttons work again after
        // every save attempt.
        state = stateIdle;
        // setSubMenuVisible(true) hides the adjust panel.
        if (selectedMenuId == R.id.m_img_adjust) {
            setSubMenuVisible(true);
        }
    }

    /**
     * Computes the adaptive banner width in dp from the screen width, for example 1080 px at
     * density 2.75 gives 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * First restores the base colours on the previously selected button and label, then highlights
     * the new pair, so both ids must refer to existing views before the first call.
     */
    private void selectMenuButton(int newId, int newTextId) {
        Resources res = getResources();
        findViewById(selectedMenuId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_base_color));
        findViewById(selectedTextId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_base_color));
        ((ImageView) findViewById(selectedMenuId)).clearColorFilter();
        ((TextView) findViewById(selectedTextId)).setTextColor(ContextCompat.getColor(this, R.color.btncolor));
        selectedMenuId = newId;
        selectedTextId = newTextId;
        findViewById(selectedMenuId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
        findViewById(selectedTextId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
        ((ImageView) findViewById(selectedMenuId)).setColorFilter(ContextCompat.getColor(this, R.color.btn_save_color));
        ((TextView) findViewById(selectedTextId)).setTextColor(ContextCompat.getColor(this, R.color.btn_save_color));
    }

    private void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Passes the image URI and whether ASave should ask for a rating, and waits for its result
     * under requestSave.
     */
    private void startSaveActivity(boolean askRating) {
        Intent intent = new Intent(getApplicationContext(), ASave.class);
        intent.putExtra("SEND_IMAGE_URI", imageUri);
        intent.putExtra("SEND_AKE_RATING", askRating);
        startActivityForResult(intent, requestSave);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    /**
     * Walks the whole view tree recursively, dropping drawables, backgrounds and listeners so that
     * destroyed views hold no references to images or to the activity.
     */
    public static void cleanupView(View view) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
            iv.setContentDescription(null);
        }
        view.setBackground(null);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    /**
     * Also caches layoutContainer, which loadImage, setLayoutSize and LoadTask need, so this must
     * run before any image is loaded.
     */
    private void setupListeners() {
        layoutContainer = findViewById(R.id.layout_edit);
        findViewById(R.id.edit_btn_top).setOnClickListener(this);
        findViewById(R.id.txt_comp).setOnTouchListener(new CompareTouchListener(this));

        //menu
        findViewById(R.id.m_img_adjust).setOnClickListener(this);
        findViewById(R.id.m_img_photo).setOnClickListener(this);
        findViewById(R.id.m_img_save).setOnClickListener(this);

        //touch
        findViewById(R.id.move_btn_flip_h).setOnClickListener(this);
        findViewById(R.id.move_btn_flip_v).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_btn_center_up).setOnClickListener(this);
        findViewById(R.id.move_btn_angle).setOnClickListener(this);
        findViewById(R.id.move_txt_flip_h).setOnClickListener(this);
        findViewById(R.id.move_txt_flip_v).setOnClickListener(this);
        findViewById(R.id.move_txt_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_txt_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_txt_center_up).setOnClickListener(this);
        findViewById(R.id.move_txt_angle).setOnClickListener(this);

        //調整　SeekBar値調整、リセットボタン
        findViewById(R.id.img_cancel_clearly).setOnClickListener(this);
        findViewById(R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(R.id.img_cancel_saturation).setOnClickListener(this);
        findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
        findViewById(R.id.img_cancel_hue).setOnClickListener(this);


        ((SeekBar) findViewById(R.id.seekbar_blur_alpha)).setOnSeekBarChangeListener(new BlurSeekBarListener(this));

        ((SeekBar) findViewById(R.id.seekbar_bright)).setOnSeekBarChangeListener(new BrightSeekBarListener(this));
        ((SeekBar) findViewById(R.id.seekbar_contrast)).setOnSeekBarChangeListener(new ContrastSeekBarListener(this));
        ((SeekBar) findViewById(R.id.seekbar_saturation)).setOnSeekBarChangeListener(new SaturationSeekBarListener(this));
        ((SeekBar) findViewById(R.id.seekbar_hue)).setOnSeekBarChangeListener(new HueSeekBarListener(this));
    }

    /**
     * Uses the same consent check as the banner; with mode -10 interstitialAd stays null and
     * interstitialReady stays false.
     */
    private void setupInterstitialAd() {
        final int adMode = ConsentUtils.getAdMode(getApplicationContext());
        if (adMode == -10) {
            return;
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
        interstitialAd.setAdListener(new InterstitialAdListener(this));

        loadInterstitial();
        interstitialReady = true;
    }

    /**
     * Builds the same normal or npa=1 request as loadBanner and requires interstitialAd to have
     * been created by setupInterstitialAd.
     */
    final void loadInterstitial() {
        final int adMode = ConsentUtils.getAdMode(getApplicationContext());
        if (adMode == -10) {
            return;
        }
        final AdRequest adRequest;

        if (adMode == 10) {
            // 通常の広告
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to the file chosen by getOutputFile; saved becomes
     * true only when both compress and close succeed, and any exception leaves it false.
     */
    private synchronized boolean saveJpegToFile() {
        File file = getOutputFile(createFileName());
        boolean saved = false;
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            try {
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
                saved = compressed;
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        // imagePath is set to the target file whether or not the write succeeded.
        setImagePath(file.getAbsolutePath());
        return saved;
    }

    /**
     * Offers Yes, Cancel and back-cancel, each handled by its own LoadError listener.
     */
    private void showLoadErrorDialog() {
        AlertDialog.Builder alertDialogBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        }
        alertDialogBuilder.setMessage(getString(R.string.error_load_img_for_select));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new LoadErrorYesListener(this));
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new LoadErrorNoListener(this));
        alertDialogBuilder.setOnCancelListener(new LoadErrorCancelListener(this));
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * 画像の読み込みに失敗したとき
     */
    private void onImageLoadFailed() {
        // Releases any partly built view, tells the user and opens the picker again so a different
        // image can be chosen.
        if (graffitiView != null) {
            graffitiView.release();
        }
        graffitiView = null;
        CommonUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
        pickImage();
    }

    /**
     * Clears fromCrop because the next image comes from the picker and not from the crop screen.
     */
    final void pickImage() {
        fromCrop = false;
        System.gc();
        Intent intent;
        final int requestCode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            requestCode = requestPick;
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            requestCode = requestGetContent;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Recycles the bitmap unless the preference under get_img_uri is "photo"; with no stored value
     * the default "save" applies, so the bitmap is recycled.
     */
    private void recycleBitmapIfUnused() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String saveMode = pref.getString(getResources().getString(R.string.get_img_uri), "save");
        final boolean photoMode = saveMode.equals("photo");
        if (photoMode == false) {
            bitmap.recycle();
        }
    }

    /**
     * Reads the stored screen width (200 when the key is missing, 0 if the read throws): the three
     * menu buttons and labels get a third each and the move buttons a sixth, for example 1080 px
     * gives 360 and 180.
     */
    private void applyButtonSizes() {
        Resources res = getResources();
        int screenWidth = 0;

        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            screenWidth = pref.getInt(res.getString(R.string.set_disp_width), 200);
        } catch (Exception e) {

        }

        int fifthWidth = screenWidth / 5;
        ArrayList<Integer> buttonList = new ArrayList<>();
        buttonList.clear();
        buttonList.add(R.id.m_img_adjust);
        buttonList.add(R.id.m_img_photo);
        buttonList.add(R.id.m_img_save);
        buttonList.add(R.id.m_txt_adjust);
        buttonList.add(R.id.m_txt_photo);
        buttonList.add(R.id.m_txt_save);
        setButtonWidths(buttonList, screenWidth / 3);

        buttonList.clear();
        buttonList.add(R.id.move_btn_flip_h);
        buttonList.add(R.id.move_btn_flip_v);
        buttonList.add(R.id.move_btn_zoom_in);
        buttonList.add(R.id.move_btn_zoom_out);
        buttonList.add(R.id.move_btn_angle);
        buttonList.add(R.id.move_btn_center_up);
        buttonList.add(R.id.move_txt_flip_h);
        buttonList.add(R.id.move_txt_flip_v);
        buttonList.add(R.id.move_txt_zoom_in);
        buttonList.add(R.id.move_txt_zoom_out);
        buttonList.add(R.id.move_txt_angle);
        buttonList.add(R.id.move_txt_center_up);
        setButtonWidths(buttonList, screenWidth / 6);
    }

    /**
     * Marks the activity as saving before starting SaveTask, and falls back to idle if the setup
     * throws so the buttons are not locked.
     */
    private void saveImage() {
        try {
            state = stateSaving;
            //save image
            recycleBitmap(bitmap);
            graffitiView.resetView();
            new SaveTask(this).execute(0);
        } catch (Exception e) {
            state = stateIdle;
        }
    }

    /**
     * Runs one save: the capture and the progress dialog on the UI thread, the write on a worker
     * thread, and the result handling back on the UI thread.
     */
    public class SaveTask extends AsyncTask<Integer, Integer, Long> {
        ProgressDialog mProgressDialog;
        Context context;
        final String TAG = "MyAsyncTask";
        boolean result;
        int errCnt = 0;
        public SaveTask(Context context) {
            this.context = context;
        }

        /**
         * The dialog cannot be cancelled, so the user cannot leave the save half done; the bitmap
         * is captured here because the view must be read on the UI thread.
         */
        @SuppressLint("InlinedApi")
        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.wait));
                // スタイル設定
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // ダイアログを表示
                if (mProgressDialog != null) {
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                }
            } catch (Exception e) {

            }
            bitmap = graffitiView.getSaveImg();
        }

        /**
         * Uses MediaStore from API 30 and a direct file write below it; an IOException from
         * MediaStore is recorded as a failed save.
         */
        @Override
        protected Long doInBackground(Integer... params) {
            // save bitmap.
            try {
                if (Build.VERSION.SDK_INT >= apiLevelR) {
                    result = saveToMediaStore(getApplicationContext(), bitmap, Bitmap.CompressFormat.JPEG, "image/jpeg", createFileName());
                } else {
                    result = saveJpegToFile();
                }
            } catch (IOException e) {
                result = false;
            }
            // Recycled once written, never before: a recycled bitmap can't be compressed.
            recycleBitmapIfUnused();
            return null;
        }

        /**
         * Dismisses the dialog before onSaveFinished so that any screen it opens is not covered,
         * then drops the context reference.
         */
        @Override
        protected void onPostExecute(Long aLong) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            onSaveFinished(result);

            context = null;
        }
    }

    /**
     * Opens ATop with CALL_TOP and finishes this activity.
     */
    final void returnToTop() {
        Intent intent = new Intent(getApplicationContext(), ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();
    }

    /**
     * Code 1 resets the blur bar to 0; codes 2 to 5 reset the bright, saturation, contrast or hue
     * bar to its midpoint, for example 100 when the max is 200; any other code sets the blur bar
     * to its midpoint.
     */
    public void setAdjustProgress(int set) {
        int resId = R.id.seekbar_blur_alpha;
        switch (set) {
            case 1:
                ((SeekBar) findViewById(R.id.seekbar_blur_alpha)).setProgress(0);
                return;
            case 2:
                resId = R.id.seekbar_bright;
                break;
            case 3:
                resId = R.id.seekbar_saturation;
                break;
            case 4:
                resId = R.id.seekbar_contrast;
                break;
            case 5:
                resId = R.id.seekbar_hue;
                break;
        }
        ((SeekBar) findViewById(resId)).setProgress(((SeekBar) findViewById(resId)).getMax() / 2);
    }

    /**
     * Sets the edit container's width and height in pixels.
     */
    public void setLayoutSize(int w, int h) {
        ViewGroup.LayoutParams params = layoutContainer.getLayoutParams();
        params.width = w;
        params.height = h;
        layoutContainer.setLayoutParams(params);
    }

    /**
     * Registers the saved file with the media scanner as image/jpeg so the gallery lists it.
     */
    public void scanMedia(String path) {
        MediaScannerConnection.scanFile(this,
                new String[]{path}, new String[]{"image/jpeg"},
                null);
    }

    /**
     * Passing true hides the adjust sub-menu and passing false shows it.
     */
    public void setSubMenuVisible(boolean set) {
        if (set) {
            findViewById(R.id.sub_adjust_menu).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sub_adjust_menu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The file name is the app name, an underscore, the save time and .jpg; the time uses
     * yyyyMMdd_HHmmss in the Japanese locale and MMMddyyyy_HHmmss with US month names otherwise.
     */
    public String createFileName() {
        long dateTaken = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTaken);
        SimpleDateFormat format;
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        } else {
            format = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        }
        String fileName = getString(R.string.app_name) + "_" + format.format(calendar.getTime()) + ".jpg";
        return fileName;
    }

    /**
     * Handles both picker request codes and the return from ASave.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            case requestPick:
            case requestGetContent:
                if (resultCode == RESULT_OK && intent != null) {
                    Uri loadUri = null;
                    if (intent != null && intent.getData() != null) {
                        loadUri = intent.getData();
                    } else {
                        // When the picker returns no data URI, the URI stored under pictureUri in
                        // this activity's private preferences is used.
                        loadUri = Uri.parse(getPreferences(Context.MODE_PRIVATE).getString("pictureUri", ""));
                    }
                    if (loadUri == null) {
                        showLoadErrorDialog();
                    } else {
                        loadImage(loadUri);
                    }
                } else if (resultCode == RESULT_CANCELED && graffitiView == null) {
                    returnToTop();
                }
                break;
            case requestSave:
                if (resultCode == RESULT_OK) {
                    returnToTop();
                } else {
                    // Returning from ASave without RESULT_OK keeps the editor open, shows the
                    // adjust panel again and reloads the save counter and rating flag.
                    if (selectedMenuId == R.id.m_img_adjust) {
                        setSubMenuVisible(false);
                    }
                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    try {
                        savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
                        askRatings = pref.getBoolean(getString(R.string.set_ask_ratings), true);
                    } catch (Exception e) {

                    }

                }
                break;
        }

    }

    /**
     * Every click is ignored while a save is running; the reset icons reset one adjustment in the
     * view and its seek bar, and the move buttons and their labels share handlers.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (state != stateBusy && state != stateSaving) {
            switch (id) {
                case R.id.img_cancel_clearly:
                    if (graffitiView != null) {
                        graffitiView.resetTint();
                    }
                    setAdjustProgress(1);
                    break;
                case R.id.img_cancel_bright:
                    if (graffitiView != null) {
                        graffitiView.resetBrightness();
                    }
                    setAdjustProgress(2);
                    break;
                case R.id.img_cancel_contrast:
                    if (graffitiView != null) {
                        graffitiView.resetContrast();
                    }
                    setAdjustProgress(4);
                    break;
                case R.id.img_cancel_saturation:
                    if (graffitiView != null) {
                        graffitiView.resetWarmth();
                    }
                    setAdjustProgress(3);
                    break;
                case R.id.img_cancel_hue:
                    if (graffitiView != null) {
                        graffitiView.resetWarmth();
                    }
                    setAdjustProgress(5);
                    break;
                case R.id.edit_btn_top:
                    showExitDialog(dialogExit);
                    break;
                default:
                    // Menu handlers only act when switching to a different sub-menu; adjust mode
                    // turns off touch moving, and photo mode turns it on.
                    switch (id) {
                        case R.id.m_img_adjust:
                            if (selectedSubMenuId != R.id.sub_adjust_menu) {
                                animateView(selectedSubMenuId, View.GONE);
                                selectedSubMenuId = R.id.sub_adjust_menu;
                                animateView(selectedSubMenuId, View.VISIBLE);
                                selectMenuButton(R.id.m_img_adjust, R.id.m_txt_adjust);
                                if (graffitiView != null) {
                                    graffitiView.setMenuGone(true);
                                    graffitiView.setTouchMove(false);
                                    graffitiView.setBlurMode(false);
                                    graffitiView.setCompareMode(false);
                                }
                            }
                            break;
                        case R.id.m_img_photo:
                            if (selectedSubMenuId != R.id.sub_photo_menu) {
                                animateView(selectedSubMenuId, View.GONE);
                                selectedSubMenuId = R.id.sub_photo_menu;
                                animateView(selectedSubMenuId, View.VISIBLE);
                                selectMenuButton(R.id.m_img_photo, R.id.m_txt_photo);
                                if (graffitiView != null) {
                                    graffitiView.setMenuGone(false);
                                    graffitiView.setTouchMove(true);
                                    graffitiView.setBlurMode(false);
                                    graffitiView.setCompareMode(false);
                                }
                            }
                            break;
                        case R.id.m_img_save:
                            if (graffitiView != null) {
                                saveImage();
                            }
                            break;
                        case R.id.move_txt_angle:
                        case R.id.move_btn_angle:
                            if (graffitiView != null) {
                                graffitiView.rotateImage();
                            }
                            break;
                        case R.id.move_txt_flip_h:
                        case R.id.move_btn_flip_h:
                            if (graffitiView != null) {
                                graffitiView.setFlip(1);
                            }
                            break;
                        case R.id.move_txt_flip_v:
                        case R.id.move_btn_flip_v:
                            if (graffitiView != null) {
                                graffitiView.setFlip(2);
                            }
                            break;
                        case R.id.move_txt_center_up:
                        case R.id.move_btn_center_up:
                            if (graffitiView != null) {
                                graffitiView.resetView();
                            }
                            break;
                        case R.id.move_txt_zoom_in:
                        case R.id.move_btn_zoom_in:
                            if (graffitiView != null) {
                                graffitiView.setMoveZoom(1.2f);
                            }
                            break;
                        case R.id.move_txt_zoom_out:
                        case R.id.move_btn_zoom_out:
                            if (graffitiView != null) {
                                graffitiView.setMoveZoom(0.8f);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The fullscreen flag is added before super.onCreate and setContentView so the window starts
     * without the status bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aedit);
        setupAds((RelativeLayout) findViewById(R.id.edit_ads_space), (RelativeLayout) findViewById(R.id.ad_view_container),
                 getString(R.string.ad_edit_banner_id));
        setupInterstitialAd();

        try {
            fromCrop = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
        } catch (Exception e) {

        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Uri listUri = null;
        try {
            listUri = Uri.parse(pref.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
        } catch (Exception e) {

        }
        try {
            savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
            askRatings = pref.getBoolean(getString(R.string.set_ask_ratings), true);
        } catch (Exception e) {
        }
        // Outside the Japanese locale the rating prompt is turned off and that choice is saved to
        // preferences.
        if (askRatings && !Locale.getDefault().equals(Locale.JAPAN)) {
            askRatings = false;
            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(getString(R.string.set_ask_ratings), askRatings);
                editor.apply();
            } catch (Exception e) {

            }
        }

        setupListeners();
        // The selected ids are set before selectMenuButton, which first un-highlights the current
        // selection and so needs valid ids.
        selectedSubMenuId = R.id.sub_adjust_menu;
        selectedMenuId = R.id.m_img_adjust;
        selectedTextId = R.id.m_txt_adjust;
        selectMenuButton(selectedMenuId, selectedTextId);
        applyButtonSizes();

        // With no stored URI, or the no-uri sentinel, the picker is opened instead of loading.
        if (listUri == null || listUri.toString().equals(getString(R.string.setvalue_no_uri))) {
            if (graffitiView == null) {
                System.gc();
                CommonUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }
        } else {
            new LoadTask(this).execute(listUri);
        }
    }

    /**
     * Ads are destroyed, the bitmap recycled and the view released before the container is emptied
     * and the view tree cleared.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        recycleBitmap(bitmap);
        bitmap = null;
        if (graffitiView != null) {
            graffitiView.release();
        }
        layoutContainer.removeAllViews();
        layoutContainer = null;
        try {
            cleanupView(findViewById(R.id.activity_aedit));
        } catch (Exception e) {

        }
        System.gc();
        super.onDestroy();
    }

    /**
     * The back key is always consumed, so it never closes the activity directly; it opens the exit
     * dialog only when idle.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (state == stateIdle) {
                showExitDialog(dialogExit);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * resumed is cleared before super.onStop so a save finishing afterwards starts no activity.
     */
    @Override
    protected void onStop() {
        resumed = false;
        super.onStop();
    }

    /**
     * Builds the GraffitiView off the UI thread while a cancelable spinner is shown; only a weak
     * reference to the activity is held, so the task does not keep a finished activity alive.
     */
    public static class LoadTask extends AsyncTask<Uri, Integer, Long> implements DialogInterface.OnCancelListener {
        ProgressDialog mProgressDialog;
        private WeakReference<AEdit> activityRef;

        LoadTask(AEdit activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Long doInBackground(Uri... params) {
            AEdit activity = activityRef.get();
            // Each callback stops when the activity is gone or finishing.
            if (activity == null || activity.isFinishing()) return null;

            activity.graffitiView = new GraffitiView(activity, params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);

            AEdit activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            // When finishIfNotLoaded ran during the load, the result is treated as a failure and
            // the picker is reopened instead of showing the view.
            if (activity.isActive == false) {
                activity.onImageLoadFailed();
            } else {
                activity.layoutContainer.addView(activity.graffitiView);
            }
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            mProgressDialog = null;
            activity.isLoadingImage = false;
            activityRef = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the spinner cancels the task, which leads to onCancelled and a return to
            // the top screen.
            this.cancel(true);
        }

        @Override
        protected void onCancelled() {
            AEdit activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }

            activity.isLoadingImage = false;
            activity.returnToTop();
            activityRef = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AEdit activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            try {
                mProgressDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setMessage(activity.getString(R.string.loading));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(this);
                try {
                    if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            } catch (Exception e) {
                e.getMessage();
            }
            // Set last so finishIfNotLoaded defers to this task until it ends.
            activity.isLoadingImage = true;
        }
    }

    /**
     * If no load is running, the user is told and sent to the top screen; if one is running,
     * LoadTask handles the isActive flag when it ends.
     */
    public void finishIfNotLoaded() {
        isActive = false;
        if (isLoadingImage == false) {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_top));
            returnToTop();
        }
    }

}

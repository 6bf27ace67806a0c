/*
 * Builds a debug tab, in code, that lists ad frames fetched from the native engine, decodes and
 * caches their thumbnails, and opens a detail dialog per frame. onCreate reads the handle and the
 * container id, and onCreateView builds the views and attaches the child uploads fragment once.
 * onResume and onHiddenChanged resync the switches from the engine and call reload(). reload()
 * parses each frame's metadata into mMetadata and hands the ids to ShotsAdapter. Binding then
 * reads mMetadata and the mThumbnails cache, and onClear empties both together with the engine
 * buffer.
 */
package com.king.abm.internal.debugviewer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The DebugViewer's "Ad Frames" tab.
 *
 * <p>Lists the ad frames held by the engine as thumbnails with a one-line subtitle (top view, capture time, main-thread cost);
 * frames whose metadata marks them as repeating the previous frame are tagged DUP and watermarked. Tapping a row opens the
 * full-size image with its metadata printed beneath and a button to copy that metadata as JSON. The "Auto" switch turns
 * capture on or off, the "Cellular" switch allows capture off WiFi.
 *
 * <p>A second mode ("Uploads", a tab beside the frames list) hosts {@link DebugViewerAdFrameUploadsFragment}.
 *
 * <p>All engine calls are handle-checked through {@code live()}. Styling follows DebugViewerColors.
 */
@Keep
public class DebugViewerAdFramesFragment extends Fragment
{
    /**
     * Argument key for the engine handle, read back in onCreate.
     */
    private static final String ARG_DEBUG_HANDLE = "debug_handle";
    /**
     * Saved-state key for mUploadsContainerId.
     */
    private static final String STATE_UPLOADS_CONTAINER_ID = "uploadsContainerId";
    /**
     * Tag for the child uploads fragment, used to find it again instead of adding a second copy.
     */
    private static final String UPLOADS_TAG = "ad_frame_uploads";

    /** The Frames/Uploads toggle over the frames list. */
    private DebugViewerTabStrip mModeStrip;

    /** True while the Uploads mode host is on screen. Set by showUploads() only. */
    private boolean mShowingUploads = false;

    /** Host container for the child uploads fragment. View-lifetime only; its id is mUploadsContainerId. */
    private FrameLayout mUploadsContainer;

    /** The container id, saved/restored so the child fragment reattaches to the same host after recreation. */
    private int mUploadsContainerId;

    /** The frames-mode content wrapper (auto row, refresh/clear row, list): toggled as a whole when switching modes. */
    private LinearLayout mFramesView;
    /**
     * Engine handle; it stays 0 when no arguments were given, and onCreateView then builds no
     * view.
     */
    private long mDebugHandle;
    private DebugViewerColors mColors;
    /**
     * Created in onCreateView; reload() pushes new id lists into it.
     */
    private ShotsAdapter mAdapter;

    /**
     * Mirrors the engine's capture flag; only onAutoChanged writes user changes back.
     */
    private Switch mAutoSwitch;
    /** Cellular switch (inverse of the WiFi-only flag): allow captures on cellular. */
    private Switch mCellularSwitch;
    /**
     * The listeners are kept as fields so the same instances can be detached and reattached around
     * programmatic setChecked calls.
     */
    private final CompoundButton.OnCheckedChangeListener mAutoListener = (v, checked) -> onAutoChanged(v, checked);
    private final CompoundButton.OnCheckedChangeListener mCellularListener = (v, checked) -> onCellularChanged(v, checked);

    /**
     * Writes the requested capture state, reads the engine's actual state back and, if they
     * differ, snaps the switch to the actual value. For example, if the user turns it on but the
     * engine still reports off, the switch returns to off and the "could not be turned on" toast
     * shows.
     */
    private void onAutoChanged(CompoundButton switchView, boolean checked)
    {
        // When the handle is not live nothing is sent, and the switch keeps the user's position.
        if (!live()) return;
        DebugViewerApi.enableAdFrameCapture(mDebugHandle, checked);
        // live() is checked again so a handle that stopped being live reads as off rather than
        // calling the engine.
        boolean actual = live() && DebugViewerApi.isAdFrameCaptureEnabled(mDebugHandle);
        if (actual != checked)
        {
            // Detaching first keeps the corrective setChecked from re-entering this method and
            // writing to the engine again.
            mAutoSwitch.setOnCheckedChangeListener(null);
            mAutoSwitch.setChecked(actual);
            mAutoSwitch.setOnCheckedChangeListener(mAutoListener);
        }
        // Three messages: the engine is on, on was requested but is still off, or off was
        // requested.
        toast(actual ? "Auto-capture on: frames are taken while an ad plays"
                        : (checked ? "Auto-capture could not be turned on (the SDK is shutting down)"
                                   : "Auto-capture off"));
    }

    /**
     * Same write, read-back and revert pattern as onAutoChanged, with the value inverted: checked
     * means WiFi-only false.
     */
    private void onCellularChanged(CompoundButton switchView, boolean checked)
    {
        if (!live()) return;
        DebugViewerApi.setAdFrameWifiOnly(mDebugHandle, !checked);
        // With a dead handle actual is false, so the switch turns off and the WiFi-only toast
        // shows.
        boolean actual = live() && !DebugViewerApi.isAdFrameWifiOnly(mDebugHandle);
        if (actual != checked)
        {
            mCellularSwitch.setOnCheckedChangeListener(null);
            mCellularSwitch.setChecked(actual);
            mCellularSwitch.setOnCheckedChangeListener(mCellularListener);
        }
        toast(actual ? "Capturing on cellular too (from the next ad)" : "WiFi only: no capture on cellular");
    }

    /** Most-recently-used decoded thumbnails, up to 40. */
    private final LruCache<String, Bitmap> mThumbnails = new LruCache<>(40);
    /**
     * Parsed metadata per frame id, rebuilt on each reload(); ids whose metadata is null or
     * unparsable have no entry.
     */
    private final Map<String, JSONObject> mMetadata = new HashMap<>();

    /**
     * The handle goes through the arguments Bundle so it survives fragment recreation.
     */
    public static DebugViewerAdFramesFragment newInstance(long debugHandle)
    {
        DebugViewerAdFramesFragment fragment = new DebugViewerAdFramesFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DEBUG_HANDLE, debugHandle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the handle stays 0.
        if (getArguments() != null)
            mDebugHandle = getArguments().getLong(ARG_DEBUG_HANDLE, 0);
        // Reuse the saved container id across recreations so the child fragment reattaches to the same host.
        mUploadsContainerId = savedInstanceState != null ? savedInstanceState.getInt(STATE_UPLOADS_CONTAINER_ID, View.generateViewId())
                                                         : View.generateViewId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Persists the container id so the restored child fragment finds a host with the same id.
        outState.putInt(STATE_UPLOADS_CONTAINER_ID, mUploadsContainerId);
    }

    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(12) gives 33.
     */
    private int dp(int value)
    {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning null leaves the tab empty; later steps that need the views run only when
        // live().
        if (mDebugHandle == 0) return null;

        mColors = DebugViewerColors.from(requireContext());

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(mColors.background);

        // Mode strip: frames list (default) and the uploader management beside it.
        mModeStrip = new DebugViewerTabStrip(requireContext());
        // Tab index 1 shows uploads, and any other index shows the frames list.
        mModeStrip.setTabs(new String[]{ "Frames", "Uploads" }, index -> showUploads(index == 1));
        root.addView(mModeStrip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        View divider = new View(requireContext());
        divider.setBackgroundColor(mColors.rowDivider);
        // The divider height is 1 raw pixel, not dp.
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Frames mode (auto switch + refresh/clear + list): wrapped so showUploads() can hide the whole content at once.
        mFramesView = new LinearLayout(requireContext());
        mFramesView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout auto = new LinearLayout(requireContext());
        auto.setOrientation(LinearLayout.HORIZONTAL);
        auto.setGravity(Gravity.CENTER_VERTICAL);
        auto.setPadding(dp(12), dp(4), dp(12), 0);
        LinearLayout.LayoutParams autoLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object serves both switches, so both get the same end margin.
        autoLp.setMarginEnd(dp(20));
        mAutoSwitch = new Switch(requireContext());
        mAutoSwitch.setText("Auto");
        mAutoSwitch.setTextColor(mColors.textPrimary);
        // The initial state comes from the engine and shows off when the handle is not live.
        mAutoSwitch.setChecked(live() && DebugViewerApi.isAdFrameCaptureEnabled(mDebugHandle));
        mAutoSwitch.setOnCheckedChangeListener(mAutoListener);
        auto.addView(mAutoSwitch, autoLp);
        // Cellular is the inverse of the engine's WiFi-only flag: ON = allow capture on cellular.
        mCellularSwitch = new Switch(requireContext());
        mCellularSwitch.setText("Cellular");
        mCellularSwitch.setTextColor(mColors.textPrimary);
        mCellularSwitch.setChecked(live() && !DebugViewerApi.isAdFrameWifiOnly(mDebugHandle));
        mCellularSwitch.setOnCheckedChangeListener(mCellularListener);
        auto.addView(mCellularSwitch, autoLp);
        mFramesView.addView(auto, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(requireContext());
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(dp(6), dp(2), dp(12), dp(4));
        actions.addView(button("Refresh", v -> reload()));
        actions.addView(button("Clear", v -> onClear()));
        mFramesView.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        mAdapter = new ShotsAdapter();
        list.setAdapter(mAdapter);
        // Zero height with weight 1 lets the list fill whatever the two rows above leave.
        mFramesView.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(mFramesView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Uploads mode host (same weight as the frames view: the tab content fills everything under the strip), filled with the
        // child fragment the first time onCreateView runs for this instance (view recreation re-attaches the surviving child).
        mUploadsContainer = new FrameLayout(requireContext());
        // A stable id is required because the child fragment manager reattaches the restored child
        // by container id.
        mUploadsContainer.setId(mUploadsContainerId);
        mUploadsContainer.setVisibility(View.GONE);
        root.addView(mUploadsContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // After recreation the child fragment manager restores the existing child, so a new one is
        // added only when none is found under the tag.
        if (getChildFragmentManager().findFragmentByTag(UPLOADS_TAG) == null)
        {
            getChildFragmentManager().beginTransaction().replace(mUploadsContainer.getId(),
                                                                  DebugViewerAdFrameUploadsFragment.newInstance(mDebugHandle),
                                                                  UPLOADS_TAG).commit();
        }

        // Each new view starts in frames mode, even if uploads was showing before.
        showUploads(false);  // starts in frames mode
        return root;
    }

    /** Flip between the frames list (the default mode) and the uploader management host. */
    private void showUploads(boolean uploads)
    {
        mShowingUploads = uploads;
        mFramesView.setVisibility(uploads ? View.GONE : View.VISIBLE);
        mUploadsContainer.setVisibility(uploads ? View.VISIBLE : View.GONE);
        mModeStrip.select(uploads ? 1 : 0);
        // Entering uploads mode reloads the child each time, so its rows reflect the engine's
        // current state.
        if (uploads)  // refresh on every entry
        {
            Fragment child = getChildFragmentManager().findFragmentByTag(UPLOADS_TAG);
            if (child instanceof DebugViewerAdFrameUploadsFragment) ((DebugViewerAdFrameUploadsFragment)child).reload();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The title is set only while visible and only when the host is an AppCompatActivity.
        if (!isHidden() && (requireActivity() instanceof AppCompatActivity))
        {
            ActionBar bar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
            if (bar != null) bar.setTitle("Ad Frames");
        }
        // The switches are resynced with their listeners detached so the read values are not
        // written back to the engine.
        if (live())
        {
            mAutoSwitch.setOnCheckedChangeListener(null);
            mAutoSwitch.setChecked(DebugViewerApi.isAdFrameCaptureEnabled(mDebugHandle));
            mAutoSwitch.setOnCheckedChangeListener(mAutoListener);
            mCellularSwitch.setOnCheckedChangeListener(null);
            mCellularSwitch.setChecked(!DebugViewerApi.isAdFrameWifiOnly(mDebugHandle));
            mCellularSwitch.setOnCheckedChangeListener(mCellularListener);
            reload();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Show/hide transitions do not run onResume, so the list is refreshed here when the tab
        // reappears.
        if (!hidden && live()) reload();
    }

    private boolean live()
    {
        // True only while the fragment is attached and the activity reports the handle as live.
        return isAdded() && DebugViewerActivity.isDebugHandleLive(mDebugHandle);
    }

    /**
     * Builds a 36dp-high button with a 6dp start margin for the actions row.
     */
    private DebugViewerButton button(String label, View.OnClickListener click)
    {
        DebugViewerButton button = new DebugViewerButton(requireContext());
        button.setText(label);
        button.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        lp.setMarginStart(dp(6));
        button.setLayoutParams(lp);
        return button;
    }

    private void toast(String message)
    {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the engine's frame buffer and both local caches, then refreshes the frames list and
     * the uploads panel.
     */
    private void onClear()
    {
        if (!live()) return;
        DebugViewerApi.clearAdFrames(mDebugHandle);
        // The caches are emptied so no bitmap or metadata from a cleared frame is served for its
        // id.
        mThumbnails.evictAll();
        mMetadata.clear();
        reload();
        // Refresh the uploads panel too after clearing.
        Fragment child = getChildFragmentManager().findFragmentByTag(UPLOADS_TAG);
        if (child instanceof DebugViewerAdFrameUploadsFragment) ((DebugViewerAdFrameUploadsFragment)child).reload();
        toast("Cleared");
    }

    private void reload()
    {
        if (!live()) return;
        // A null result is treated as an empty list.
        String[] ids = DebugViewerApi.getAdFrames(mDebugHandle);
        List<String> list = ids != null ? Arrays.asList(ids) : new ArrayList<>();
        // Metadata is cleared before refilling so frames no longer reported by the engine drop
        // out; thumbnails are left to the LRU cache.
        mMetadata.clear();
        for (String id : list)
        {
            byte[] metadata = DebugViewerApi.getAdFrameMetadata(mDebugHandle, id);
            if (metadata != null)
            {
                // Bytes are decoded as UTF-8 and parsed as JSON; any failure leaves no entry.
                try { mMetadata.put(id, new JSONObject(new String(metadata, StandardCharsets.UTF_8))); }
                catch (Throwable ignored) { /* leave absent: the row shows "(no metadata)" */ }
            }
        }
        // setIds triggers a full rebind of the list.
        mAdapter.setIds(list);
    }

    private JSONObject metadataOf(String id)
    {
        // Makes no engine call; it returns what the last reload() stored.
        return mMetadata.get(id);
    }

    @Nullable
    private byte[] imageOf(String id)
    {
        // Null when not live; showDetail also treats null as the frame having left the buffer.
        return live() ? DebugViewerApi.getAdFrameImage(mDebugHandle, id) : null;
    }

    /** Whether the frame's metadata marks it as the same picture as the previous frame ("repeatsPrevious"). */
    private static boolean repeatsPrevious(@Nullable JSONObject metadata)
    {
        // A missing key or null metadata counts as not repeating.
        return metadata != null && metadata.optBoolean("repeatsPrevious", false);
    }

    /** A copy of the bitmap with the mark drawn large and diagonally across it; the source itself when it can't be copied. */
    private static Bitmap watermarked(Bitmap source, String mark)
    {
        // Null or empty bitmaps are returned unchanged.
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) return source;
        // A mutable ARGB copy is drawn on because a Canvas needs a mutable bitmap, and this leaves
        // the source untouched.
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
        if (copy == null) return source;
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xB3FF3B30);  // translucent red: a wash that keeps the picture readable
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The text size is 32% of the shorter side; a 300x600 bitmap gets 96 px text.
        paint.setTextSize(Math.min(copy.getWidth(), copy.getHeight()) * 0.32f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        // Rotating by -30 degrees around the centre makes the mark rise from left to right.
        canvas.rotate(-30f, copy.getWidth() / 2f, copy.getHeight() / 2f);
        // Ascent is negative and descent positive; with ascent -80 and descent 20 the baseline
        // sits 30 px below centre, so the glyphs straddle the middle.
        float textY = copy.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;  // vertically centered baseline
        canvas.drawText(mark, copy.getWidth() / 2f, textY, paint);
        // Restores the unrotated canvas state saved above.
        canvas.restore();
        return copy;
    }

    /** The subtitle under each row: top view's simple class name, capture time and main-thread cost, prefixed "DUP" for repeats. */
    private static String rowSubtitle(@Nullable JSONObject metadata)
    {
        if (metadata == null) return "(no metadata)";
        String topView = metadata.optString("topView", "?");
        int dot = topView.lastIndexOf('.');
        // Keeps the part after the last dot: "a.b.AdView" becomes "AdView"; a name with no dot or
        // a trailing dot stays whole.
        if (dot >= 0 && dot < topView.length() - 1) topView = topView.substring(dot + 1);
        String when = metadata.optString("capturedAt", "");
        // Main-thread capture cost: shown only when the metadata has it.
        String mainThread = metadata.has("mainThreadMs") ? String.format("  main %.0f ms", metadata.optDouble("mainThreadMs", 0)) : "";
        // With topView "a.b.AdView", mainThreadMs 13.6, repeatsPrevious true and no capturedAt,
        // the result is "DUP  AdView    main 14 ms".
        return (repeatsPrevious(metadata) ? "DUP  " : "") + topView + "  " + when + mainThread;
    }

    private String prettyMetadata(String id)
    {
        JSONObject metadata = metadataOf(id);
        if (metadata == null) return "(no metadata)";
        // toString(2) can throw, in which case the compact form is used.
        try { return metadata.toString(2); }  // indented, readable form
        catch (Throwable t) { return metadata.toString(); }
    }

    @Nullable
    private Bitmap thumbnail(String id)
    {
        // A cache hit returns the bitmap already watermarked; the default LruCache sizeOf counts
        // each entry as 1, so the limit is 40 bitmaps.
        Bitmap cached = mThumbnails.get(id);
        if (cached != null) return cached;
        byte[] png = imageOf(id);
        // A null (not live or gone) or empty (URL-only frame) image yields no thumbnail and caches
        // nothing, so it is fetched again on the next bind.
        if (png == null || png.length == 0) return null;
        // Bound the decode for the list: double the sample size until the height is <= 320px.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass only fills outHeight, without allocating pixels.
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        // For outHeight 1920 the loop gives 2, 4, then 8, since 1920/8 = 240 ≤ 320; a failed
        // bounds decode leaves outHeight -1 and the sample size at 1.
        int sampleSize = 1;
        while (bounds.outHeight / sampleSize > 320) sampleSize *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length, options);
        // The watermark is applied before caching, so cached repeats stay marked.
        if (decoded != null && repeatsPrevious(metadataOf(id))) decoded = watermarked(decoded, "DUP");
        // Failed decodes are not cached and are retried on the next bind.
        if (decoded != null) mThumbnails.put(id, decoded);
        return decoded;
    }

    /**
     * Fetches the frame again, then builds a scrolling column of image, notes and metadata inside
     * a dialog.
     */
    private void showDetail(String id)
    {
        byte[] png = imageOf(id);
        // A null image means the frame is gone, so the list is reloaded to drop its row.
        if (png == null)
        {
            toast("Ad frame is no longer in the buffer");
            reload();
            return;
        }
        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);

        ImageView image = new ImageView(requireContext());
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xFF000000);
        // Decodes at full resolution with no sampling; an empty array gives no bitmap and leads to
        // the URL note below.
        Bitmap full = png.length > 0 ? BitmapFactory.decodeByteArray(png, 0, png.length) : null;
        if (full != null && repeatsPrevious(metadataOf(id))) full = watermarked(full, "DUP");
        image.setImageBitmap(full);
        column.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (png.length == 0)
        {
            TextView no = new TextView(requireContext());
            no.setText("No picture: the video's URL was reported instead.");
            no.setPadding(16, 8, 16, 8);
            column.addView(no);
        }
        // A repeat gets both a watermark and an explanatory note.
        if (repeatsPrevious(metadataOf(id)))
        {
            TextView dup = new TextView(requireContext());
            dup.setText("Same picture as the previous frame: not uploaded while de-duplication is on.");
            dup.setPadding(16, 8, 16, 8);
            column.addView(dup);
        }

        TextView meta = new TextView(requireContext());
        meta.setTypeface(Typeface.MONOSPACE);
        meta.setTextSize(11);
        meta.setTextColor(mColors.textPrimary);
        meta.setPadding(dp(8), dp(8), dp(8), dp(8));
        meta.setText(prettyMetadata(id));
        // Selectable text lets parts of the metadata be copied by hand, alongside the Copy JSON
        // button.
        meta.setTextIsSelectable(true);
        column.addView(meta);

        // The dialog is titled with the frame id; "Copy JSON" sits on the negative button, and
        // "Close" just dismisses.
        new AlertDialog.Builder(requireContext())
                .setTitle(id)
                .setView(scroll)
                .setPositiveButton("Close", null)
                .setNegativeButton("Copy JSON", (d, w) -> copyMetadata(id))
                .show();
    }

    private void copyMetadata(String id)
    {
        // A null service is reported by toast instead of copying.
        ClipboardManager clipboard = (ClipboardManager)requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
        {
            toast("No clipboard available");
            return;
        }
        // Copies the indented JSON, or the "(no metadata)" text when there is none, labelled with
        // the frame id.
        clipboard.setPrimaryClip(ClipData.newPlainText(id, prettyMetadata(id)));
        toast("Metadata JSON copied");
    }

    /** The frames list: thumbnail | frame id over a subtitle of top view, capture time and main-thread cost. */
    public final class ShotsAdapter extends RecyclerView.Adapter<ShotsAdapter.Holder>
    {
        /**
         * Holds the list from reload() by reference; it may be the fixed-size view returned by
         * Arrays.asList.
         */
        private List<String> mIds = new ArrayList<>();

        private ShotsAdapter()
        {
        }

        /**
         * Replaces the whole list and rebinds every row.
         */
        public void setIds(List<String> ids)
        {
            mIds = ids;
            notifyDataSetChanged();
        }

        /**
         * Returns the held list itself.
         */
        public List<String> ids()
        {
            return mIds;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(6), dp(12), dp(6));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView thumb = new ImageView(parent.getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(0xFF000000);
            // The thumbnail box is 44x76 dp and centre-cropped, so wide frames lose their sides.
            row.addView(thumb, new LinearLayout.LayoutParams(dp(44), dp(76)));

            LinearLayout text = new LinearLayout(parent.getContext());
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(10), 0, 0, 0);
            TextView title = new TextView(parent.getContext());
            title.setTextColor(mColors.textPrimary);
            title.setTextSize(13);
            title.setTypeface(null, Typeface.BOLD);
            title.setSingleLine(true);
            // Middle ellipsis keeps the start and end of long ids visible.
            title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.addView(title);
            TextView subtitle = new TextView(parent.getContext());
            subtitle.setTextColor(mColors.textSecondary);
            subtitle.setTextSize(11);
            subtitle.setMaxLines(2);
            text.addView(subtitle);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            return new Holder(row, thumb, title, subtitle);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position)
        {
            // On a cache miss, thumbnail() fetches and decodes the image during this bind.
            String id = mIds.get(position);
            holder.title.setText(id);
            holder.subtitle.setText(rowSubtitle(metadataOf(id)));
            holder.thumb.setImageBitmap(thumbnail(id));
            // The listener captures the id, not the position, so the dialog opens the frame the
            // row showed.
            holder.itemView.setOnClickListener(v -> showDetail(id));
        }

        @Override
        public int getItemCount()
        {
            return mIds.size();
        }

        /**
         * Holds the row's views so binding needs no lookups.
         */
        public final class Holder extends RecyclerView.ViewHolder
        {
            final ImageView thumb;
            final TextView title;
            final TextView subtitle;

            public Holder(@NonNull View itemView, ImageView thumb, TextView title, TextView subtitle)
            {
                super(itemView);
                this.thumb = thumb;
                this.title = title;
                this.subtitle = subtitle;
            }
        }
    }
}

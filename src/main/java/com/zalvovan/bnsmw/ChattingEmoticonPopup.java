/*
 * Shows a popup anchored to the bottom of the screen. It holds a row of emoticon-set buttons and a
 * grid of the selected set's emoticons, and loads every image from PNG files in the "Emoticon"
 * folder of the app's files directory. The constructor reads the sets from MetaDataManager, then
 * builds the key comparator, then builds the buttons; building the buttons also fills the grid for
 * position 0, so the comparator must exist before that. currentSelectIndex is the state that
 * button clicks and grid building share: a click restyles the old button, stores its own position
 * and rebuilds the grid. Tapping a grid image reports its file name and code to EmoticonListener.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.zalvovan.Log;
import com.zalvovan.bnsmw.data.EmoticonSet;
import com.zalvovan.bnsmw.data.MetaDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChattingEmoticonPopup extends PopupWindow implements View.OnClickListener {
    private final String TAG = ChattingEmoticonPopup.class.getSimpleName();

    private Context context;
    private View rootView;
    private View view;
    private Comparator<String> comparator;
    /**
     * Position in emoticonSetList, not among the visible buttons, of the highlighted set;
     * addViewEmoticon reads it to choose which set to draw.
     */
    private int currentSelectIndex = 0;

    private EmoticonListener listener;
    private List<EmoticonSet> emoticonSetList = new ArrayList<>();

    /**
     * This prefix is joined with a set's name to tag its button, so a later click can find the
     * previously selected button through findViewWithTag.
     */
    private final String EMOTICON_TAG = "EMOTICON_TAG_";
    /**
     * Meta keys whose values name the highlighted and normal button icons, without the .png
     * extension; a set missing either key gets no button.
     */
    private final String KEY_ACTIVE = "active";
    private final String KEY_INACTIVE = "inactive";
    public static final String BNS_EMOTION_CODE = "bnsKey";

    public ChattingEmoticonPopup(View rootView, Context context, EmoticonListener listener) {
        super(context);

        this.rootView = rootView;
        this.context = context;
        this.listener = listener;

        emoticonSetList = MetaDataManager.getInstance().getEmoticonSet();

        // Orders meta keys by the number before the first underscore, so "9_name" sorts before
        // "10_name", where plain text order would put "10_name" first. Keys that share a number
        // compare equal, and because Collections.sort is stable they keep their keySet order.
        comparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (lhs.contains("_") && rhs.contains("_")) {
                    String lhs1 = lhs.substring(0, lhs.indexOf("_"));
                    String rhs1 = rhs.substring(0, rhs.indexOf("_"));
                    // A prefix that is not all digits falls back to comparing the prefixes as
                    // text. A digits-only prefix too large for an int makes Integer.valueOf throw
                    // NumberFormatException, and that case also falls back to text order.
                    if (TextUtils.isDigitsOnly(lhs1) && TextUtils.isDigitsOnly(rhs1)) {
                        int a = 0;
                        int b = 0;
                        try {
                            a = Integer.valueOf(lhs1);
                            b = Integer.valueOf(rhs1);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            return lhs1.compareTo(rhs1);
                        }

                        if (a < b) {
                            return -1;
                        } else if (a > b) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        return lhs1.compareTo(rhs1);
                    }
                } else {
                    // If either key has no underscore, the two keys are compared whole as text.
                    return lhs.compareTo(rhs);
                }
            }
        };

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popup_emoticon, null, false);
        setContentView(view);

        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // The height is a fixed 800 pixels, whatever the screen density.
        setHeight(800);
        setBackgroundDrawable(null);

        // Must run after the comparator is assigned, because it draws the grid for the first set,
        // and drawing the grid sorts that set's keys.
        addViewEmoticonButton();
    }

    private void addViewEmoticonButton() {
        final ScrollView emoticonScrollview = (ScrollView) view.findViewById(R.id.emoticon_scrollview);
        ViewGroup layout = (ViewGroup) view.findViewById(R.id.emoticon_button_layout);

        // getDimension converts the dimension resources to pixels; the casts drop any fraction.
        final int layoutWidth = (int) context.getResources().getDimension(R.dimen.chatting_emoticon_button_layout_width);
        int layoutHeight = (int) context.getResources().getDimension(R.dimen.chatting_emoticon_button_layout_height);
        int imageSize = (int) context.getResources().getDimension(R.dimen.chatting_emoticon_button_size);

        for (int i = 0; i < emoticonSetList.size(); ++i) {
            EmoticonSet set = emoticonSetList.get(i);
            if (null == set) {
                continue;
            }

            final Map<String, String> meta = set.getMeta();
            if (!meta.containsKey(KEY_INACTIVE) || !meta.containsKey(KEY_ACTIVE)) {
                continue;
            }

            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(imageSize, imageSize);

            final LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setTag(EMOTICON_TAG + set.getName());
            linearLayout.setLayoutParams(layoutParam);
            linearLayout.setGravity(Gravity.CENTER);

            final ImageView imageView = new ImageView(context);
            // Keeps a copy of the list position for the click handler, which stores it in
            // currentSelectIndex, so the index stays aligned with emoticonSetList even when
            // earlier sets were skipped.
            final int finalI = i;
            // Position 0 starts highlighted and its grid is drawn at once, to match the initial
            // currentSelectIndex of 0.
            if (i == 0) {
                // 첫번째 이모티콘만 active 이미지로
                imageView.setLayoutParams(imageParam);
                setEmoticonView(imageView, meta.get(KEY_ACTIVE));

                linearLayout.setBackgroundColor(context.getResources().getColor(R.color.emoticon_select_button_background));
                addViewEmoticon();
            } else {
                setEmoticonView(imageView, meta.get(KEY_INACTIVE));
                imageView.setLayoutParams(imageParam);
            }

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolls the grid back to its top before it is refilled with another set.
                    emoticonScrollview.scrollTo(0, 0);

                    // Resets the button of the set that was selected before this click to a white
                    // background and its inactive icon; that button's only child is the ImageView
                    // added further down.
                    EmoticonSet selectedSet = emoticonSetList.get(currentSelectIndex);
                    Map<String, String> selectedMeta = null == selectedSet ? null : selectedSet.getMeta();
                    LinearLayout newButton = null == selectedSet ? null : (LinearLayout) view.findViewWithTag(EMOTICON_TAG + selectedSet.getName());
                    if (null != newButton) {
                        newButton.setBackgroundColor(context.getResources().getColor(R.color.white));

                        View child = newButton.getChildAt(0);
                        setEmoticonView((ImageView) child, selectedMeta.get(KEY_INACTIVE));
                    }

                    // The index must change before addViewEmoticon, which reads it to pick the set
                    // to draw.
                    currentSelectIndex = finalI;

                    // 클릭된 버튼 백그라운드 색상 변경
                    linearLayout.setBackgroundColor(context.getResources().getColor(R.color.emoticon_select_button_background));
                    setEmoticonView(imageView, meta.get(KEY_ACTIVE));
                    addViewEmoticon();
                }
            });

            linearLayout.addView(imageView);
            layout.addView(linearLayout);
        }
    }

    private void addViewEmoticon() {
        // Rebuilds the grid from the set at currentSelectIndex. Keys are sorted by their number
        // prefix, and only keys ending in "_name" become images, up to getTotal() of them.
        EmoticonSet set = emoticonSetList.get(currentSelectIndex);
        final Map<String, String> meta = set.getMeta();
        FlexboxLayout layout = (FlexboxLayout) view.findViewById(R.id.emoticon_gridlayout);
        // Removes the previous set's images so the two sets never mix.
        layout.removeAllViews();

        int total = set.getTotal();

        Set<String> set1 = meta.keySet();
        List<String> list = new ArrayList<>(set1);

        Collections.sort(list, comparator);
        int count = 0;

        for (final String key : list) {
            Log.d(TAG, "key" + key);
            // The check sits at the top of the loop, so a total of 0 draws nothing, and once count
            // reaches total the remaining keys are never looked at.
            if (total == count) {
                break;
            }

            if (!key.endsWith("_name")) {
                continue;
            } else {
                count++;
            }

            // For key "3_name" with value "Smile", this loads "smile.png" from the Emoticon
            // folder, and a tap reports "smile.png" together with the meta value stored under
            // "3_bnsKey".
            final String value = meta.get(key).toLowerCase() + ".png";
            // Expects every "_name" key to start with an integer followed by an underscore; any
            // other prefix makes Integer.valueOf throw.
            final int num = Integer.valueOf(key.substring(0, key.indexOf("_")));

            ImageView imageView = new ImageView(context);
            int size = (int) context.getResources().getDimension(R.dimen.chatting_emoticon_size);
            int size2 = (int) context.getResources().getDimension(R.dimen.chatting_emoticon_size);
            int margin = (int) context.getResources().getDimension(R.dimen.chatting_emoticon_margin_left);
            int margin2 = (int) context.getResources().getDimension(R.dimen.chatting_emoticon_margin_bottom);

            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.height = size;
            param.width = size2;
            param.setMargins(margin, 0, margin, margin2);
            imageView.setLayoutParams(param);

            String dir = context.getFilesDir() + "/Emoticon";
            File file = new File(dir, value);
            Glide.with(context).load(file).into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives only the lowercased file name, not a directory path.
                    listener.onSelected(value, meta.get(num + "_" + BNS_EMOTION_CODE));
                }
            });

            layout.addView(imageView);
        }
    }

    public void showAtBottom() {
        // If the popup is already on screen, it is closed and then shown again, with its grid
        // scrolled to the top.
        if (isShowing()) {
            dismiss();
        }

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.emoticon_scrollview);
        scrollView.scrollTo(0, 0);

        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {}

    /**
     * Loads <files dir>/Emoticon/<name>.png into the view through Glide; name is a set's active or
     * inactive meta value, given without an extension.
     */
    private void setEmoticonView(ImageView imageView, String name) {
        String dir = context.getFilesDir() + "/Emoticon";
        File file = new File(dir, name + ".png");
        Glide.with(context).load(file).into(imageView);
    }

    public interface EmoticonListener {
        void onSelected(String imagePath, String bnsKey);
    }
}

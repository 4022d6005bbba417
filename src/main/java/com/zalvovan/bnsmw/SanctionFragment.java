/*
 * Shows a chat-restriction notice, choosing between a period layout and a permanent layout.
 * onCreate copies the sanction fields out of the arguments bundle. onCreateView picks the layout
 * from sanctionType, and onResume fills that layout's views from the stored fields. Both methods
 * branch on the same sanctionType, so the ids onResume looks up always belong to the layout that
 * was inflated.
 */
package com.zalvovan.bnsmw;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SanctionFragment extends Fragment {
    /**
     * These are the codes for the sanctionType argument. Any value other than PERIOD is handled as
     * permanent.
     */
    public interface SanctionType {
        int PERMANENT = 0; // 영구 차단
        int PERIOD = 1; // 기간 차단
    }

    private final String TAG = SanctionFragment.class.getSimpleName();

    private int sanctionType;
    private String sanctionReason;
    private String beginTime;
    private String endTime;
    private int blockDays;
    private int blockType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments, each field keeps its default: 0 for ints, so sanctionType reads as
        // PERMANENT, and null for strings. Bundle.getInt likewise returns 0 for a missing key.
        if(bundle != null){
            sanctionType = bundle.getInt("sanctionType");
            sanctionReason = bundle.getString("sanctionReason");
            beginTime = bundle.getString("beginTime");
            endTime = bundle.getString("endTime");
            blockDays = bundle.getInt("blockDays");
            blockType = bundle.getInt("blockType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // PERIOD inflates fragment_sanction_period, and every other value inflates
        // fragment_sanction_permanent. The view is not attached to container, because the fragment
        // manager attaches it.
        if(sanctionType == SanctionType.PERIOD){
            view = inflater.inflate(R.layout.fragment_sanction_period, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_sanction_permanent, container, false);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every return to the foreground, so these texts are set again each time.
        // getView() is non-null here because onCreateView has already returned a view.
        if(this.sanctionType == SanctionType.PERIOD){
            TextView period_begin = getView().findViewById(R.id.block_begin_time);
            TextView period_end = getView().findViewById(R.id.block_end_time);
            TextView block_period = getView().findViewById(R.id.block_days);
            period_begin.setText(beginTime);
            period_end.setText(endTime);
            // blockDays is turned into a string and passed as the format argument of
            // chatting_restriction_period_content2. For example, 7 is inserted as "7".
            block_period.setText(String.format(getString(R.string.chatting_restriction_period_content2), String.valueOf(blockDays)));
            TextView block_message_type = getView().findViewById(R.id.block_message_type);
            // A blockType of 5 selects content3_1, and any other value selects content3_2.
            if(this.blockType == 5)
                block_message_type.setText(R.string.chatting_restriction_period_content3_1);
            else
                block_message_type.setText(R.string.chatting_restriction_period_content3_2);
        } else {
            ViewGroup default_block_message = getView().findViewById(R.id.default_block_message);
            TextView custom_block_message = getView().findViewById(R.id.custom_block_message);
            TextView block_message_type = getView().findViewById(R.id.block_message_type);
            // A null or empty reason shows the default message block; its text depends on
            // blockType, with 4 selecting content2_1 and anything else content2_2. Otherwise the
            // default block is hidden and the reason is shown exactly as received.
            if(TextUtils.isEmpty(sanctionReason)){
                default_block_message.setVisibility(View.VISIBLE);
                custom_block_message.setVisibility(View.GONE);
                if(blockType == 4)
                    block_message_type.setText(R.string.chatting_restriction_permanent_content2_1);
                else
                    block_message_type.setText(R.string.chatting_restriction_permanent_content2_2);
            } else {
                default_block_message.setVisibility(View.GONE);
                custom_block_message.setVisibility(View.VISIBLE);
                custom_block_message.setText(sanctionReason);
            }
        }
    }
}

/*
 * Renders a voice-dialog conversation, a list of DialogBean entries, in a RecyclerView with one of
 * five row layouts. getItemViewType maps each bean's identity string to a view-type constant.
 * onCreateViewHolder then inflates the layout and holder for that type, and onBindViewHolder fills
 * only the searching GIF and the user's text. The tips, no-voice and failure rows are fixed
 * layouts with no bound data. The adapter keeps the caller's list reference, so the caller changes
 * the list and then notifies the adapter.
 */
package com.minonix.iportal.bdvoice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.view.GifMovieView;

import java.util.List;

public class DialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mCtx;
    private List<DialogBean> dialogBeans;
    private LayoutInflater inflater;

    /**
     * USER_LAYOUT is also the fallback for any identity not listed in getItemViewType.
     */
    private static final int USER_LAYOUT = 0;
    private static final int ADMIN_TIPS_LAYOUT = 1;
    private static final int ADMIN_NO_VOICE_LAYOUT = 2;
    private static final int ADMIN_FAILE_LAYOUT = 3;
    private static final int ADMIN_SEARCHING_LAYOUT = 4;

    @Override
    public int getItemViewType(int position) {
        // Identities are compared with equals on the bean's value, so a null identity throws a
        // NullPointerException. An identity such as "user" matches no case and gets USER_LAYOUT.
        if (dialogBeans.get(position).getIdentity().equals("admin_tips")) {
            return ADMIN_TIPS_LAYOUT;
        } else if (dialogBeans.get(position).getIdentity().equals("admin_no_voice")) {
            return ADMIN_NO_VOICE_LAYOUT;
        } else if (dialogBeans.get(position).getIdentity().equals("admin_faile")) {
            return ADMIN_FAILE_LAYOUT;
        } else if (dialogBeans.get(position).getIdentity().equals("admin_voice_searching")) {
            return ADMIN_SEARCHING_LAYOUT;
        } else {
            return USER_LAYOUT;
        }
    }

    public DialogAdapter(Context mCtx, List<DialogBean> dialogs) {
        this.mCtx = mCtx;
        dialogBeans = dialogs;
        inflater = LayoutInflater.from(mCtx);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type that getItemViewType can return has a branch here, so the final null return is
        // not reached for those types.
        if (viewType == ADMIN_TIPS_LAYOUT) {
            return new AdminTipsHolder(inflater.inflate(R.layout.admin_dialog_item_layout, parent, false));
        } else if (viewType == ADMIN_NO_VOICE_LAYOUT) {
            return new AdminNoVoiceHolder(inflater.inflate(R.layout.admin_no_voice_dialog_item_layout, parent, false));
        } else if (viewType == ADMIN_FAILE_LAYOUT) {
            return new AdminFaileHolder(inflater.inflate(R.layout.admin_faile_dialog_item_layout, parent, false));
        } else if (viewType == ADMIN_SEARCHING_LAYOUT) {
            return new AdminSearchingHolder(inflater.inflate(R.layout.admin_searching_dialog_item_layout, parent, false));
        } else if (viewType == USER_LAYOUT) {
            return new UserHolder(inflater.inflate(R.layout.user_dialog_item_layout, parent, false));
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The strings are read for every row but are used only by user rows.
        String[] strings = dialogBeans.get(position).getDialoginfo();
        if (holder instanceof AdminTipsHolder) {
            //一开始的提示
        } else if (holder instanceof AdminSearchingHolder) {
            //显示语音搜索中，动态的GIF图片
            ((AdminSearchingHolder) holder).gifMovieView.setMovieResource(R.drawable.voice_searching);
        } else if (holder instanceof UserHolder) {
            // Each setText replaces the one before, so the row shows only the last element. For
            // example, {"hi", "there"} shows "there", and an empty array leaves a recycled view's
            // old text in place.
            for (int i = 0; i < strings.length; i++) {
                ((UserHolder) holder).textView.setText(strings[i]);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty and shows no rows.
        return dialogBeans == null ? 0 : dialogBeans.size();
    }

    //展示提示信息
    class AdminTipsHolder extends RecyclerView.ViewHolder {

        public AdminTipsHolder(View itemView) {
            super(itemView);
        }
    }

    //展示未识别到语音
    class AdminNoVoiceHolder extends RecyclerView.ViewHolder {

        public AdminNoVoiceHolder(View itemView) {
            super(itemView);
        }
    }

    //展示语音识别失败
    class AdminFaileHolder extends RecyclerView.ViewHolder {

        public AdminFaileHolder(View itemView) {
            super(itemView);
        }
    }

    //展示语音搜索中，动态的GIF图片
    class AdminSearchingHolder extends RecyclerView.ViewHolder {
        private final GifMovieView gifMovieView;

        public AdminSearchingHolder(View itemView) {
            super(itemView);
            // The GIF view is looked up once per holder and reused each time the holder is
            // rebound.
            gifMovieView = (GifMovieView) itemView.findViewById(R.id.searching);
        }
    }

    //用户的对话
    class UserHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public UserHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.user);
        }
    }

}

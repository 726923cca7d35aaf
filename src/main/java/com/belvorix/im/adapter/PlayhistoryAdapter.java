/*
 * Adapts a list of PlayHistory records into list rows, reusing row views through a ViewHolder
 * stored as each row's tag. For each row, getView picks a layout state from the record's winning,
 * appeal and state values: a failed row shows an appeal button, and a successful row shows redeem,
 * receive or already-received controls. Some button clicks are forwarded to the two listener
 * interfaces, which must be set first. Other clicks put the record in the static
 * MyApplication.currentPlayhistory and then start another activity. Thumbnails load through
 * Picasso and are scaled to the ImageView's width.
 */
package com.belvorix.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.base.util.StringUtils;
import com.belvorix.base.util.ToastManager;
import com.belvorix.im.activity.MyApplication;
import com.belvorix.im.activity.PlaypetitionActivity;
import com.belvorix.im.activity.PlayreceiveActivity;
import com.belvorix.im.entity.PlayHistory;
import com.belvorix.im.view.Dialog_Custom;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class PlayhistoryAdapter extends MyBaseAdapter {
    /**
     * Receives clicks on btn_3; getView calls it without a null check, so it must be set before
     * that button can be tapped.
     */
    OnButtonClickListener onButtonClickListener;
    /**
     * Receives clicks on ll_duihuan; like the first listener, it is called without a null check.
     */
    OnButton2ClickListener onButton2ClickListener;
    Dialog_Custom dc;
    TextView tv_text;

    public PlayhistoryAdapter(Context context, ArrayList<PlayHistory> playlist) {
        this.context = context;
        this.playlist = playlist;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private Context context = null;
    private LayoutInflater inflater;
    private ArrayList<PlayHistory> playlist;

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * Returns null instead of throwing when position is past the end; for example, with 3 items,
     * position 3 fails 3 >= 4 and yields null.
     */
    @Override
    public PlayHistory getItem(int position) {
        return getCount() >= position + 1 ? playlist.get(position) : null;
    }

    /**
     * Uses the record's own id, falling back to 0 for an out-of-range position.
     */
    @Override
    public long getItemId(int position) {
        PlayHistory play = getItem(position);
        return play != null ? play.getId():0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A null record makes getView return null rather than a view, so callers only get rows for
        // valid positions.
        final PlayHistory play = getItem(position);
        if (play == null) {
            return null;
        }

        ViewHolder holder;

        // Finds the child views only when a new row is inflated; a recycled row reuses the holder
        // cached in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.playhistory_item_layout, null);
            holder = new ViewHolder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.list_item);
            holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
            holder.tv_2 = (TextView) convertView.findViewById(R.id.tv_2);
            holder.tv_3 = (TextView) convertView.findViewById(R.id.tv_3);
            holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
            holder.tv_4 = (TextView) convertView.findViewById(R.id.tv_4);
            holder.btn_1 = (LinearLayout) convertView.findViewById(R.id.btn_1);
            holder.btn_2 = (LinearLayout) convertView.findViewById(R.id.btn_2);
            holder.btn_3 = (LinearLayout) convertView.findViewById(R.id.btn_3);
            holder.btn_11 = (LinearLayout) convertView.findViewById(R.id.btn_11);
            holder.ll_duihuan = (LinearLayout) convertView.findViewById(R.id.ll_duihuan);
            holder.ll_duihuan_ed = (LinearLayout) convertView.findViewById(R.id.ll_duihuan_ed);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.tv_1.setText(""+play.getName());
        holder.tv_2.setText(StringUtils.getFormatChatTime(play.getCreate_time(),context));

        // Recycled rows keep the visibilities and backgrounds from their previous record, so each
        // branch below sets the state of every control it depends on.
        if (getItem(position).getWinning() == 0) {
            holder.ll_duihuan.setVisibility(View.GONE);
            holder.ll_duihuan_ed.setVisibility(View.GONE);
            holder.tv_3.setText("失败");
            holder.tv_3.setTextColor(context.getResources().getColor(R.color.colorc1c));
            // Appeal 0 to 3 each select a different background for btn_2; any other value leaves
            // the background from the row's earlier use.
            if(getItem(position).getAppeal()==0){
                holder.btn_2.setBackground(context.getResources().getDrawable(R.drawable.bg_shens));
            }else if(getItem(position).getAppeal()==1){
                holder.btn_2.setBackground(context.getResources().getDrawable(R.drawable.bg_yss));
            }else if(getItem(position).getAppeal()==2){
                holder.btn_2.setBackground(context.getResources().getDrawable(R.drawable.bg_ytk));
            }else if(getItem(position).getAppeal()==3){
                holder.btn_2.setBackground(context.getResources().getDrawable(R.drawable.bg_yjj));
            }
            holder.btn_1.setVisibility(View.GONE);
            holder.btn_11.setVisibility(View.GONE);
            holder.btn_2.setVisibility(View.VISIBLE);
            holder.btn_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a record whose appeal is still 0 opens the petition screen; for other
                    // appeal values the tap does nothing.
                    if (play.getAppeal() == 0) {
                        Intent intent = new Intent();
                        // The record is published through the static field before startActivity,
                        // so the field holds this row's record when the activity starts.
                        MyApplication.currentPlayhistory = play;
                        intent.setClass(context, PlaypetitionActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
        } else if (getItem(position).getWinning() == 1) {
            holder.tv_3.setText("成功");
            holder.tv_3.setTextColor(context.getResources().getColor(R.color.colorfd3));
            // State 0 shows ll_duihuan and btn_1 by default, but a non-empty activity id hides
            // both and shows btn_11 instead.
            if (getItem(position).getState() == 0) {
                holder.ll_duihuan.setVisibility(View.VISIBLE);
                holder.btn_1.setVisibility(View.VISIBLE);
                holder.btn_11.setVisibility(View.GONE);
                holder.btn_2.setVisibility(View.GONE);
                holder.ll_duihuan_ed.setVisibility(View.GONE);
                holder.btn_2.setBackground(context.getResources().getDrawable(R.drawable.bg_lingqu));
                getItem(position).getActivity_id();
                if (!StringUtils.isEmpty(getItem(position).getActivity_id())) {
                    holder.btn_1.setVisibility(View.GONE);
                    holder.ll_duihuan.setVisibility(View.GONE);
                    holder.btn_11.setVisibility(View.VISIBLE);
                }

            } else if (getItem(position).getState() == 1) {
                holder.btn_2.setBackground(context.getResources().getDrawable(R.drawable.bg_ylq));
                holder.ll_duihuan.setVisibility(View.GONE);
                holder.btn_1.setVisibility(View.GONE);
                holder.btn_11.setVisibility(View.GONE);
                holder.btn_2.setVisibility(View.VISIBLE);
                holder.ll_duihuan_ed.setVisibility(View.GONE);
                holder.btn_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else if (getItem(position).getState() == 2) {
                holder.btn_2.setBackground(context.getResources().getDrawable(R.drawable.bg_ylq));
                holder.ll_duihuan.setVisibility(View.GONE);
                holder.btn_1.setVisibility(View.GONE);
                holder.btn_11.setVisibility(View.GONE);
                holder.btn_2.setVisibility(View.GONE);
                holder.ll_duihuan_ed.setVisibility(View.VISIBLE);
                holder.btn_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        // The listeners below are set for every row, whatever its branch, so each one captures
        // this row's position at bind time.
        holder.ll_duihuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onButton2ClickListener.onbtn2Click(getItem(position), position);
            }
        });

        holder.btn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video callback is only made once the record has a non-empty video URL;
                // otherwise the user sees a toast instead.
                if(!StringUtils.isEmpty(getItem(position).getVideo_url())){
                    onButtonClickListener.onbtnClick(getItem(position), position);
                }else{
                    ToastManager.showToast(context, "视频上传中，请刷新后再试");
                }
            }
        });
        holder.btn_11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The activity id is joined onto an empty string, so a null id is passed as the
                // text "null".
                intent.putExtra("activityid", "" + play.getActivity_id());
                MyApplication.currentPlayhistory = play;
                intent.setClass(context, PlayreceiveActivity.class);
                context.startActivity(intent);
            }
        });
        // Like btn_11, this opens the receive screen after storing the record in the static field,
        // but it adds no activity id extra.
        holder.btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                MyApplication.currentPlayhistory = play;
                intent.setClass(context, PlayreceiveActivity.class);
                context.startActivity(intent);
            }
        });


        // Tagging the request with PICASSO_TAG lets Picasso pause, resume or cancel all of this
        // adapter's loads as a group.
        Picasso.with(context)
                .load(getItem(position).getUrl())
                .transform(getTransformation(holder.iv_1))
                .tag(PICASSO_TAG)
                .into(holder.iv_1);

        // Binding the last row fires the pull-to-bottom callback, and it fires again each time
        // that row is bound, as long as a listener is set.
        if (position == getCount() - 1 && onPullToBottomListener != null) {
            onPullToBottomListener.onPullToBottom();
        }
        return convertView;
    }

    /**
     * Implemented by the owner to handle the btn_3 tap with the tapped record and its position.
     */
    public interface OnButtonClickListener {
        public void onbtnClick(PlayHistory currentplay, int position);
    }

    public OnButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    /**
     * Implemented by the owner to handle the ll_duihuan tap with the tapped record and its
     * position.
     */
    public interface OnButton2ClickListener {
        public void onbtn2Click(PlayHistory currentplay, int position);
    }

    public OnButton2ClickListener getOnButton2ClickListener() {
        return onButton2ClickListener;
    }

    public void setOnButton2ClickListener(OnButton2ClickListener onButton2ClickListener) {
        this.onButton2ClickListener = onButton2ClickListener;
    }
    /**
     * 按ImageView宽度等比缩小图片
     */
    private static Transformation getTransformation(final ImageView imageView) {
        // The view's width is read when Picasso runs the transform, so it is 0 if the ImageView
        // has not been laid out yet.
        return new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {

                int targetWidth = imageView.getWidth();
                // Images narrower than the view are returned unscaled, so this transform only
                // shrinks images.
                if (source.getWidth() == 0 || source.getWidth() < targetWidth) {
                    return source;
                }

                if (source.getWidth() >= targetWidth) {
                    double aspectRatio = (double) source.getHeight()
                            / (double) source.getWidth();

                    // Keeps the aspect ratio; for example, a 1000x500 source with a 400-pixel view
                    // gives a ratio of 0.5 and a 400x200 result.
                    int targetHeight = (int) (targetWidth * aspectRatio);
                    // A zero width or height, such as a view that is not yet laid out, returns the
                    // source unchanged instead of creating an empty bitmap.
                    if (targetHeight != 0 && targetWidth != 0) {
                        Bitmap result = Bitmap.createScaledBitmap(source,
                                targetWidth, targetHeight, false);
                        // Picasso requires a transform that returns a new bitmap to recycle the
                        // source itself; if the source came back unchanged, it must stay alive.
                        if (result != source) {
                            source.recycle();
                        }
                        return result;
                    } else {
                        return source;
                    }
                } else {
                    return source;
                }

            }

            // The key does not include the view width, so Picasso treats the results for views of
            // different widths as the same transformation.
            @Override
            public String key() {
                return "transformation" + " desiredWidth";
            }
        };
    }

    /**
     * Holds the child views looked up once per inflated row, so rebinding a recycled row does not
     * repeat findViewById.
     */
    static class ViewHolder {
        LinearLayout layout;
        TextView tv_1, tv_2,tv_4;
        TextView tv_3;
        ImageView iv_1;
        LinearLayout btn_1;
        LinearLayout btn_2;
        LinearLayout btn_3;
        LinearLayout btn_11;
        LinearLayout ll_duihuan, ll_duihuan_ed;
    }
}

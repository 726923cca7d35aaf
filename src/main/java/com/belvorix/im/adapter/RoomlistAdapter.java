/*
 * Shows a list of rooms in an Android list view with two rooms side by side in each row, so row N
 * holds the rooms at list indexes 2N and 2N+1. getCount and getItem turn the flat room list into
 * these pairs, and getView binds each pair onto a recycled row layout through a ViewHolder. The
 * first room fills the left half and the second fills the right. Each half shows a cover image
 * scaled by the Picasso transformation from getTransformation, a name, a price, a status dot and
 * an optional activity badge. Tapping a half stores that room in MyApplication.currentRoom and
 * opens RoomZhiboActivity with its id and group id. Binding the last row fires the pull-to-bottom
 * listener, if one is set.
 */
package com.belvorix.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.base.util.ImageLoaderManager;
import com.belvorix.im.activity.MyApplication;
import com.belvorix.im.activity.RoomZhiboActivity;
import com.belvorix.im.entity.Room;
import com.belvorix.im.view.SquareLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class RoomlistAdapter extends MyBaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ImageLoaderManager imageLoaderManager;
    /**
     * Holds the caller's list object itself, not a copy, and its current size is read again on
     * every getCount and getItem call.
     */
    private ArrayList<Room> roomlist;

    public RoomlistAdapter(Context context, ArrayList<Room> roomlist) {
        this.context = context;
        this.roomlist = roomlist;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A Handler built with no argument binds to the looper of the thread running this
        // constructor, so the adapter has to be created on a thread that has a looper, such as the
        // main thread.
        imageLoaderManager = new ImageLoaderManager(context, new Handler(), this);
    }

    @Override
    public int getCount() {
        // Each row holds two rooms, so the row count is the room count halved and rounded up. For
        // example, 5 rooms give 5 / 2 + 1 = 3 rows, 4 rooms give 2, and a null list gives 0.
        int count = roomlist == null ? 0 : roomlist.size();
        if (count % 2 > 0) count = count / 2 + 1;
        else count = count / 2;
        return count;
    }

    @Override
    public Room[] getItem(int position) {
        // Always returns a two-slot array, and a slot stays null when its index is past the end.
        // For example, position 2 with 5 rooms gives index 4, which fills slot 0 and leaves slot 1
        // null.
        Room[] arr = new Room[2];
        int index = position * 2;
        if (index < roomlist.size()) arr[0] = roomlist.get(index);
        if ((index + 1) < roomlist.size()) arr[1] = roomlist.get(index + 1);
        return arr;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Room[] room = getItem(position);
        ViewHolder holder = null;

        if (room == null || room.length == 0) {
            convertView = inflater.inflate(R.layout.null_view, null);
            return convertView;
        }

        // Rows are recycled. A new layout is inflated and its views are looked up once, and later
        // binds reuse the ViewHolder kept in the tag. Because of this, every step below must set
        // each visibility, background and text again, or the previous room's values would stay on
        // screen.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.roomlist_item, null);
            holder = new ViewHolder();

            holder.ll_room1 = (LinearLayout) convertView.findViewById(R.id.ll_room1);
            holder.ll_room2 = (LinearLayout) convertView.findViewById(R.id.ll_room2);

            holder.ll_1 = (LinearLayout) convertView.findViewById(R.id.ll_1);
            holder.sl_1 = (SquareLayout) convertView.findViewById(R.id.sl_1);
            holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
            holder.iv_zt_1 = (ImageView) convertView.findViewById(R.id.iv_zt_1);
            holder.tv_zt_1 = (TextView) convertView.findViewById(R.id.tv_zt_1);
            holder.tv_name_1 = (TextView) convertView.findViewById(R.id.tv_name_1);
            holder.tv_price1 = (TextView) convertView.findViewById(R.id.tv_price1);

            holder.ll_2 = (LinearLayout) convertView.findViewById(R.id.ll_2);
            holder.sl_2 = (SquareLayout) convertView.findViewById(R.id.sl_2);
            holder.iv_2 = (ImageView) convertView.findViewById(R.id.iv_2);
            holder.iv_zt_2 = (ImageView) convertView.findViewById(R.id.iv_zt_2);
            holder.tv_zt_2 = (TextView) convertView.findViewById(R.id.tv_zt_2);
            holder.tv_name_2 = (TextView) convertView.findViewById(R.id.tv_name_2);
            holder.tv_price2 = (TextView) convertView.findViewById(R.id.tv_price2);

            holder.iv1 = (ImageView) convertView.findViewById(R.id.iv1);
            holder.iv2 = (ImageView) convertView.findViewById(R.id.iv2);

            holder.iv_gold1 = (ImageView) convertView.findViewById(R.id.iv_gold1);
            holder.iv_gold2 = (ImageView) convertView.findViewById(R.id.iv_gold2);

            holder.im_hui1 = (ImageView) convertView.findViewById(R.id.im_hui1);

            holder.im_hui2 = (ImageView) convertView.findViewById(R.id.im_hui2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An empty slot makes its half INVISIBLE rather than GONE, so it keeps its width and the
        // other half stays in place.
        if (room.length > 0 && room[0] != null) {
            holder.ll_1.setVisibility(View.VISIBLE);

            // The cover is loaded under the shared Picasso tag, so its requests can be paused or
            // cancelled as a group. It is scaled down to iv_1's width at load time by
            // getTransformation.
            Picasso.with(context).load(room[0].getUrl()).transform(getTransformation(holder.iv_1)).tag(PICASSO_TAG).into(holder.iv_1);
            // The first entry of the activity list decides the highlight. Any state other than 1
            // gives the yellow frame and loads the activity icon into iv1. State 1, an empty list
            // or a null list restore the plain frame and hide iv1.
            if(room[0].getActivityList()!=null && room[0].getActivityList().size()>0) {
                if (room[0].getActivityList().get(0).getState() != 1) {

                    holder.iv_1.setBackground(context.getResources().getDrawable(R.drawable.bg_room_yellow));
                    holder.ll_1.setBackground(context.getResources().getDrawable(R.drawable.bg_room_yellow));
                    holder.ll_room1.setBackground(context.getResources().getDrawable(R.drawable.bg_room_yellow_part));
                    holder.iv1.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(room[0].getActivityList().get(0).getIcon()).into(holder.iv1);
                } else {
                    holder.iv_1.setBackground(context.getResources().getDrawable(R.drawable.bg_room_whiteto_dark));
                    holder.ll_1.setBackground(context.getResources().getDrawable(R.drawable.bg_room_whiteto_dark));
                    holder.ll_room1.setBackground(context.getResources().getDrawable(R.drawable.translate_bg));
                    holder.iv1.setVisibility(View.GONE);
                }
            }else {
                holder.iv_1.setBackground(context.getResources().getDrawable(R.drawable.bg_room_whiteto_dark));
                holder.ll_1.setBackground(context.getResources().getDrawable(R.drawable.bg_room_whiteto_dark));
                holder.ll_room1.setBackground(context.getResources().getDrawable(R.drawable.translate_bg));
                holder.iv1.setVisibility(View.GONE);
            }
            holder.tv_name_1.setText(room[0].getName());
            // A type 0 room shows its gold price with the gold icon, and a discount of 1 shows the
            // im_hui1 badge while 0 hides it. Any other type shows the golds value followed by
            // "试玩卡" and hides both icons.
            if(room[0].getType()==0) {
                holder.tv_price1.setText(room[0].getGolds()+"");
                holder.iv_gold1.setVisibility(View.VISIBLE);
                if(room[0].getDiscount()==0){
                    holder.im_hui1.setVisibility(View.GONE);
                }else if(room[0].getDiscount()==1){
                    holder.im_hui1.setVisibility(View.VISIBLE);
                }
            }else {
                holder.tv_price1.setText(room[0].getGolds()+"试玩卡");
                holder.iv_gold1.setVisibility(View.GONE);
                holder.im_hui1.setVisibility(View.GONE);
            }
            // The label is first set from is_game: 0 shows idle in green, anything else shows
            // in-game in red. The state check after it then overwrites the label with the
            // maintenance text in yellow when state is 0, so maintenance takes priority over both.
            if (room[0].getIs_game() == 0) {
                holder.tv_zt_1.setText("空闲中");
                holder.tv_zt_1.setTextColor(context.getResources().getColor(R.color.color5dd));
                holder.iv_zt_1.setBackground(context.getResources().getDrawable(R.drawable.circle_green));
            } else {
                holder.tv_zt_1.setText("游戏中");
                holder.tv_zt_1.setTextColor(context.getResources().getColor(R.color.colorfc7));
                holder.iv_zt_1.setBackground(context.getResources().getDrawable(R.drawable.circle_red));
            }
            if (room[0].getState() == 0) {
                holder.tv_zt_1.setText("维护中");
                holder.tv_zt_1.setTextColor(context.getResources().getColor(R.color.colorff8));
                holder.iv_zt_1.setBackground(context.getResources().getDrawable(R.drawable.circle_yellow));
            }

            // A new listener is set on every bind, so a recycled row opens the room it now shows;
            // it captures the final room array of this bind. The room goes into the static
            // MyApplication.currentRoom before startActivity, and id and group_id are passed as
            // strings.
            holder.ll_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent(context, RoomZhiboActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", room[0].getId() + "");
                    bundle.putString("group_id", room[0].getGroup_id() + "");
                    MyApplication.currentRoom = room[0];

                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        } else
            holder.ll_1.setVisibility(View.INVISIBLE);

        // The right half repeats the left half's steps using the second room and the views ending
        // in 2. A change to one half usually needs the same change in the other.
        if (room.length > 1 && room[1] != null) {
            holder.ll_2.setVisibility(View.VISIBLE);
            Picasso.with(context).load(room[1].getUrl()).transform(getTransformation(holder.iv_2)).tag(PICASSO_TAG).into(holder.iv_2);
            if(room[1].getActivityList()!=null && room[1].getActivityList().size()>0) {
                if (room[1].getActivityList().get(0).getState() != 1) {
                    holder.ll_2.setBackground(context.getResources().getDrawable(R.drawable.bg_room_yellow));
                    holder.iv_2.setBackground(context.getResources().getDrawable(R.drawable.bg_room_yellow));
                    holder.ll_room2.setBackground(context.getResources().getDrawable(R.drawable.bg_room_yellow_part));
                    holder.iv2.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(room[1].getActivityList().get(0).getIcon()).into(holder.iv2);
                } else {
                    holder.ll_2.setBackground(context.getResources().getDrawable(R.drawable.bg_room_whiteto_dark));
                    holder.iv_2.setBackground(context.getResources().getDrawable(R.drawable.bg_room_whiteto_dark));
                    holder.ll_room2.setBackground(context.getResources().getDrawable(R.drawable.translate_bg));
                    holder.iv2.setVisibility(View.GONE);
                }
            }else {
                holder.ll_2.setBackground(context.getResources().getDrawable(R.drawable.bg_room_whiteto_dark));
                holder.iv_2.setBackground(context.getResources().getDrawable(R.drawable.bg_room_whiteto_dark));
                holder.ll_room2.setBackground(context.getResources().getDrawable(R.drawable.translate_bg));
                holder.iv2.setVisibility(View.GONE);
            }
            holder.tv_name_2.setText(room[1].getName());
            if(room[1].getType()==0) {
                holder.tv_price2.setText(room[1].getGolds()+"");
                holder.iv_gold2.setVisibility(View.VISIBLE);
                if(room[1].getDiscount()==0){
                    holder.im_hui2.setVisibility(View.GONE);
                }else if(room[1].getDiscount()==1){
                    holder.im_hui2.setVisibility(View.VISIBLE);
                }
            }else {
                holder.tv_price2.setText(room[1].getGolds()+"试玩卡");
                holder.iv_gold2.setVisibility(View.GONE);
                holder.im_hui2.setVisibility(View.GONE);
            }
            if (room[1].getIs_game() == 0) {
                holder.tv_zt_2.setText("空闲中");
                holder.tv_zt_2.setTextColor(context.getResources().getColor(R.color.color5dd));
                holder.iv_zt_2.setBackground(context.getResources().getDrawable(R.drawable.circle_green));
            } else {
                holder.tv_zt_2.setText("游戏中");
                holder.tv_zt_2.setTextColor(context.getResources().getColor(R.color.colorfc7));
                holder.iv_zt_2.setBackground(context.getResources().getDrawable(R.drawable.circle_red));
            }
            if (room[1].getState() == 0) {
                holder.tv_zt_2.setText("维护中");
                holder.tv_zt_2.setTextColor(context.getResources().getColor(R.color.colorff8));
                holder.iv_zt_2.setBackground(context.getResources().getDrawable(R.drawable.circle_yellow));
            }
            holder.ll_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent(context, RoomZhiboActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", room[1].getId() + "");
                    bundle.putString("group_id", room[1].getGroup_id() + "");
                    MyApplication.currentRoom = room[1];
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        } else holder.ll_2.setVisibility(View.INVISIBLE);

        // Binding the last row counts as reaching the bottom. The listener therefore fires every
        // time that row is bound, including when it is bound again after scrolling back.
        if (position == getCount() - 1) {
            if (onPullToBottomListener != null) {
                onPullToBottomListener.onPullToBottom();
            }
        }
        return convertView;
    }

    private void setImage(Room room, ImageView iv) {
    }

    /**
     * Caches one row's looked-up views. Names ending in 1 belong to the left room and names ending
     * in 2 to the right room.
     */
    static class ViewHolder {
        LinearLayout ll_1, ll_2, ll_room1, ll_room2;
        SquareLayout sl_1, sl_2;
        ImageView iv_1, iv_2, iv_zt_1, iv_zt_2, iv_gold1, iv_gold2, iv1, iv2, im_hui1, im_hui2;
        TextView tv_zt_1, tv_zt_2, tv_price1, tv_price2, tv_name_1, tv_name_2;
    }

    /**
     * Builds a Picasso transformation that scales a bitmap down to the target view's width, read
     * when the transformation runs, while keeping the bitmap's aspect ratio.
     */
    private static Transformation getTransformation(final ImageView view) {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // If the view has not been laid out yet, this width is 0. The target height below
                // then also comes out as 0, so the source is returned unscaled.
                int targetWidth = view.getWidth();
                //需要避免的情况
                if (source.getWidth() == 0) {
                    return source;
                }


                // Only downscaling happens here; a source narrower than the view is returned as it
                // is and left for the view to fit.
                if (source.getWidth() < targetWidth) {
                    //如果bitmap小于container，不缩放
                    return source;
                }

                // For example, a 1000 by 500 source going into a 400-wide view gives a ratio of
                // 0.5 and a target height of 200.
                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                int targetHeight = (int) (targetWidth * aspectRatio);
                //说明原图太小
                if (targetHeight == 0 || targetWidth == 0) {
                    return source;
                }
                // With filter set to false, the scaling samples pixels without smoothing. The
                // source is recycled only when a different bitmap came back, because Picasso
                // expects a transformation that returns a new bitmap to recycle its input.
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                if (result != source) {
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                // Picasso adds this key to the request's cache key. It is the same string for
                // every view width.
                return "transformation" + " desiredWidth";
            }
        };
    }
}

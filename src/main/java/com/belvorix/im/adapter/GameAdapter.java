/*
 * Binds each game's name, formatted creation time and picture, and rebuilds its row of doll labels
 * on every bind. The selection lives in the Doll objects of the games list itself. A tap rewrites
 * their selected values and notifyDataSetChanged rebinds all rows, so the colours follow the data.
 * Pictures carry PICASSO_TAG, so MyBaseAdapter.setScorlling can pause and resume their loading.
 */
package com.belvorix.im.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.base.util.StringUtils;
import com.belvorix.im.entity.Doll;
import com.belvorix.im.entity.Game;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The won games waiting to be shipped. A game with several dolls ships one of them: tapping a doll
 * selects it and unselects the game's others. With none selected the first one ships, so it shows
 * as chosen.
 */
public class GameAdapter extends MyBaseAdapter {
    /**
     * ARGB backgrounds of the chosen doll label and of the others; the chosen label also gets
     * white text, the others dark grey.
     */
    private static final int COLOR_CHOSEN = 0xFFFF9800, COLOR_OTHER = 0xFFEEEEEE;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied, so the Doll selection changes made here are seen by whoever
     * owns the list; a null list counts as no rows.
     */
    private final ArrayList<Game> games;

    public GameAdapter(Context context, ArrayList<Game> games) {
        this.context = context;
        this.games = games;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return games == null ? 0 : games.size();
    }

    @Override
    public Game getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views cached in a ViewHolder tag; a recycled row reuses
        // that holder instead of looking the views up again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.game_item, parent, false);
            holder = new ViewHolder();
            holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
            holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
            holder.tv_2 = (TextView) convertView.findViewById(R.id.tv_2);
            holder.ll_dolls = (LinearLayout) convertView.findViewById(R.id.ll_dolls);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Game game = getItem(position);
        holder.tv_1.setText("" + game.getName());
        holder.tv_2.setText(StringUtils.getFormatChatTime(game.getCreate_time(), context));
        // An empty url is turned into null so Picasso treats it the same as a missing one.
        Picasso.with(context).load(StringUtils.isEmpty(game.getUrl()) ? null : game.getUrl())
                .tag(PICASSO_TAG).into(holder.iv_1);
        bindDolls(holder.ll_dolls, game.getDollList());
        return convertView;
    }

    private void bindDolls(LinearLayout ll, final List<Doll> dolls) {
        // Cleared first because a recycled row still holds the labels of the game it showed
        // before.
        ll.removeAllViews();
        if (dolls == null) {
            return;
        }
        // Defaults to the first doll; otherwise the first one marked 1 wins, so selected values 0,
        // 1, 1 give index 1.
        int chosen = 0;
        for (int i = 0; i < dolls.size(); i++) {
            if (dolls.get(i).getSelected() == 1) {
                chosen = i;
                break;
            }
        }
        // 8 dp in pixels, truncated: density 1.5 gives 12 for side padding and right margin, and 6
        // for top and bottom padding.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < dolls.size(); i++) {
            final Doll doll = dolls.get(i);
            TextView tv = new TextView(context);
            tv.setText("" + doll.getName());
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(pad, pad / 2, pad, pad / 2);
            tv.setTextColor(i == chosen ? 0xFFFFFFFF : 0xFF333333);
            tv.setBackgroundColor(i == chosen ? COLOR_CHOSEN : COLOR_OTHER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = pad;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares by identity, so exactly one doll ends up at 1 even when several
                    // were marked before.
                    for (Doll d : dolls) {
                        d.setSelected(d == doll ? 1 : 0);
                    }
                    notifyDataSetChanged();
                }
            });
            ll.addView(tv, lp);
        }
    }

    static class ViewHolder {
        ImageView iv_1;
        TextView tv_1, tv_2;
        LinearLayout ll_dolls;
    }
}

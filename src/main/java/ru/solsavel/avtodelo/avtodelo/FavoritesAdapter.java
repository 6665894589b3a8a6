/*
 * Turns a list of Order objects into list rows that show the auto-mark group name, category name,
 * order text and creation date-time, and opens FavoriteActivity for the tapped order. Rows are
 * read from the list passed to the constructor. A ViewHolder kept in each row's tag saves the four
 * TextViews so that recycled rows skip the lookups.
 */
package ru.solsavel.avtodelo.avtodelo;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends BaseAdapter {

    // Declare Variables
    Context context;
    LayoutInflater inflater;
    private List<ParseObject> parseObjectList = null;
    private ArrayList<ParseObject> arrayList;

    /**
     * The list is also copied into arrayList, so a null list fails here with a
     * NullPointerException from addAll.
     */
    public FavoritesAdapter(Context context, List<ParseObject> parseObjectList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.parseObjectList = parseObjectList;
        this.arrayList = new ArrayList<ParseObject>();
        this.arrayList.addAll(parseObjectList);
    }

    public class ViewHolder {
        TextView autoMarkTextView;
        TextView catTextView;
        TextView orderTextView;
        TextView dateTextView;
    }

    @Override
    public int getCount() {
        return parseObjectList.size();
    }

    @Override
    public Object getItem(int position) {
        return parseObjectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable if the underlying list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A view is inflated only when none is recycled; otherwise the holder saved in its tag
        // supplies the TextViews.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_favorite, null);
            // Locate the TextViews in item_favorite.xml
            holder.autoMarkTextView = (TextView) view.findViewById(R.id.favAutoMarkTextView);
            holder.catTextView = (TextView) view.findViewById(R.id.favCategoryTextView);
            holder.orderTextView = (TextView) view.findViewById(R.id.favAdTextView);
            holder.dateTextView = (TextView) view.findViewById(R.id.favDateView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }

        String[] autoMarks = {"Все марки", "Российские", "Японские", "Европейские", "Американские", "Корейские", "Китайские"};
        // autoMarkId is used directly as an index from 0 to 6, so 0 selects the first label; a
        // value outside that range throws ArrayIndexOutOfBoundsException.
        holder.autoMarkTextView.setText(autoMarks[parseObjectList.get(position).getInt("autoMarkId")]);
        String[] data = {"Двигатель и навесное оборудование", "Детали кузова", "Ходовая часть", "Расходники и комплектующие", "Электрика", "Шины и диски", "Топливная система", "Прочее"};
        // categoryId is 1-based, so 1 maps to index 0 and 8 to the last label; values outside 1 to
        // 8 throw ArrayIndexOutOfBoundsException.
        holder.catTextView.setText(data[parseObjectList.get(position).getInt("categoryId") - 1]);
        holder.orderTextView.setText(parseObjectList.get(position).getString("orderText"));
        // Formats with the device's default locale and date-time style.
        holder.dateTextView.setText(DateFormat.getDateTimeInstance().format(parseObjectList.get(position).getCreatedAt()));
        // Listen for ListView Item Click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Open the selected favorite ad
                Intent intent = new Intent(context, FavoriteActivity.class);

                intent.putExtra("OBJECT_ID", (parseObjectList.get(position).getObjectId()));

                // Start FavoriteActivity
                context.startActivity(intent);
            }
        });
        return view;
    }


}

/*
 * Shows a checkable list whose entries come from three resource arrays (images, texts, packages)
 * read at the same index, and saves the package strings of ticked entries to the default
 * SharedPreferences as Item_0 onward, with their count stored under Items_size. initItems loads
 * the saved strings and ticks each entry whose package matches one of them. ItemsListAdapter flips
 * Item.checked in place as checkboxes are clicked. onBackPressed, which the home button also
 * calls, writes the ticked set and navigates up.
 */
package com.jalvotix.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Whitelist extends AppCompatActivity {
    /**
     * The arrays are matched by index and arrayPackages sets the loop length, so images and texts
     * need at least as many entries.
     */
    TypedArray arrayImages, arrayTexts, arrayPackages;
    List<Item> items;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.whitelist);
        initItems();
        ItemsListAdapter adapter = new ItemsListAdapter(this, items);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }

    private void initItems() {
        items = new ArrayList<>();
        arrayImages = getResources().obtainTypedArray(R.array.images);
        arrayTexts = getResources().obtainTypedArray(R.array.texts);
        arrayPackages = getResources().obtainTypedArray(R.array.packages);
        List<String> list = new ArrayList<>();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // If Items_size is absent it reads as 0 and nothing is loaded; a missing Item_i key adds
        // null, which matches no package string.
        for (int i = 0; i < preferences.getInt("Items_size", 0); i++) {
            list.add(preferences.getString("Item_" + i, null));
        }
        for (int i = 0; i < arrayPackages.length(); i++) {
            Drawable image = arrayImages.getDrawable(i);
            String text = arrayTexts.getString(i);
            boolean checked = false;
            // A linear scan that only ever sets checked to true, so duplicate saved strings make
            // no difference.
            for (int j = 0; j < list.size(); j++) {
                if (Objects.equals(arrayPackages.getString(i), list.get(j))) {
                    checked = true;
                }
            }
            Item item = new Item(image, text, checked);
            items.add(item);
        }
        // The images and texts have already been copied into Items, so these two arrays can be
        // released here.
        arrayImages.recycle();
        arrayTexts.recycle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // arrayPackages stays open for onBackPressed, which reads the ticked packages from it.
        arrayPackages.recycle();
    }

    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = preferences.edit();
        // i counts ticked entries; for example, ticks at positions 0 and 2 of 3 write Item_0 and
        // Item_1 and set Items_size to 2, and older higher keys are ignored because reads stop at
        // Items_size.
        int i = 0;
        for (int j = 0; j < items.size(); j++) {
            if (items.get(j).isChecked()) {
                editor.putString("Item_" + i, arrayPackages.getString(j));
                i++;
            }
            // Rewritten on every pass, so the last write holds the total.
            editor.putInt("Items_size", i);
        }
        editor.apply();
        // Returns to the parent activity instead of only finishing this one.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean item_selected;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            item_selected = true;
        } else {
            item_selected = super.onOptionsItemSelected(item);
        }
        return item_selected;
    }

    /**
     * Caches a row's views through the row tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        CheckBox checkBox;
        ImageView imageView;
        TextView textView;
    }

    public static class ItemsListAdapter extends BaseAdapter {
        private final Context context;
        private final List<Item> list;

        ItemsListAdapter(Context context, List<Item> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private boolean isChecked(int position) {
            return list.get(position).isChecked();
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A fresh holder is used only for a newly inflated row; a recycled row replaces it
            // with the holder stored in its tag.
            ViewHolder viewHolder = new ViewHolder();
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.row, null);
                viewHolder.checkBox = row.findViewById(R.id.rowCheckBox);
                viewHolder.imageView = row.findViewById(R.id.rowImageView);
                viewHolder.textView = row.findViewById(R.id.rowTextView);
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }
            viewHolder.checkBox.setChecked(list.get(position).checked);
            viewHolder.imageView.setImageDrawable(list.get(position).image);
            viewHolder.textView.setText(list.get(position).text);
            viewHolder.checkBox.setTag(position);
            // The listener captures the current position, so a recycled row is rewired to its new
            // item; flipping the model flag keeps the tick through scrolling, and this flag is
            // what onBackPressed saves.
            viewHolder.checkBox.setOnClickListener(v -> list.get(position).checked = !list.get(position).isChecked());
            viewHolder.checkBox.setChecked(isChecked(position));
            return row;
        }
    }

    /**
     * The adapter reads image, text and checked directly, which the enclosing class allows; only
     * checked can change after construction.
     */
    public static class Item {
        private final Drawable image;
        private final String text;
        private boolean checked;

        Item(Drawable image, String text, boolean checked) {
            this.image = image;
            this.text = text;
            this.checked = checked;
        }

        private boolean isChecked() {
            return checked;
        }
    }
}

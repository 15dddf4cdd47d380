/*
 * Fills navigation drawer rows from a list of DrawerItem objects, with an icon and a title in a
 * bundled Roboto font. New rows are inflated and their views cached in a ViewHolder, while
 * recycled rows reuse that cached holder.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

  Context context;
  List<DrawerItem> items;
  int layoutResId;


  public CustomDrawerAdapter(Context context, int layoutResourceId,
                             List<DrawerItem> items) {
    super(context, layoutResourceId, items);
    this.context = context;
    this.items = items;

    this.layoutResId = layoutResourceId;

  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;

    // The typeface is created from assets again on every getView call, including for recycled
    // rows.
    Typeface face=Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

    if (convertView == null) {
      // The cast requires the adapter's context to be an Activity, or it throws
      // ClassCastException.
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();

      holder = new ViewHolder();

      convertView = inflater.inflate(layoutResId, parent, false);
      holder.txtTitle = (TextView) convertView.findViewById(R.id.drawerlayouttext);
      holder.imgIcon = (ImageView) convertView.findViewById(R.id.drawerlayoutimage);

      // Storing the holder in the tag means recycled rows skip the findViewById lookups.
      convertView.setTag(holder);
    } else
      holder = (ViewHolder) convertView.getTag();

    DrawerItem item = items.get(position);

    // getImgResID must name a valid drawable resource.
    holder.imgIcon.setImageDrawable(convertView.getResources().getDrawable(item.getImgResID()));
    holder.txtTitle.setText(item.getItemName());
    holder.txtTitle.setTypeface(face);


    return convertView;
  }

  private static class ViewHolder {
    TextView txtTitle;
    ImageView imgIcon;
  }
}

/*
 * Feeds a four-row list with the details of the picture currently selected in a FotoPin. getItem
 * builds each row as a label and a value joined by a "\n\r" separator. getView splits that string
 * back into a title TextView plus either an editable field (row 0) or a read-only TextView (the
 * other rows). Row 0 has its own layout, which getViewTypeCount and getItemViewType declare so the
 * two layouts are never recycled into each other. setPin swaps the source pin and refreshes all
 * rows.
 */
package de.evvodex.bilderkarte.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evvodex.bilderkarte.android.models.Bilddaten;
import de.evvodex.bilderkarte.android.models.FotoPin;

import java.text.DateFormat;

public class BildDetailsAdapter extends BaseAdapter {
    /**
     * May be null; getItem then returns null for every row and getView fills in no text.
     */
    FotoPin _pin;
    private Context mContext;
    private EditText titelEdit;
    private String datum;
    private String unbekannt;
    private String titel;
    private String markierung;
    private String personen;

    /**
     * The labels are read once here, so they keep the language in effect when the adapter was
     * built.
     */
    public BildDetailsAdapter(Context c) {
        this.mContext = c;
        titel = this.mContext.getString(R.string.Titel);
        datum = this.mContext.getString(R.string.AufnahmedatumZeit);
        unbekannt = this.mContext.getString(R.string.unbekannt);
        markierung = this.mContext.getString(R.string.Markierungen);
        personen = this.mContext.getString(R.string.Gesichtserkennung);
    }

    public FotoPin getPin() {
        return _pin;
    }

    public void setPin(FotoPin value) {
        // Compares by identity, so setting the same pin again does not refresh, even if its
        // current picture has changed.
        if (_pin != value) {
            _pin = value;
            this.notifyDataSetChanged();
        }
    }

    public int getCount() {
        // Fixed at four rows, matching the four cases in getItem's switch.
        return 4;
    }

    public Object getItem(int position) {
        String value = null;

        if (_pin != null) {
            // getCurrentBild is treated as 1-based: the check allows values up to the list size,
            // and the next line subtracts one. Example: with three pictures and current 3, index 2
            // is read.
            if (_pin.getBildliste().size() >= _pin.getCurrentBild()) {
                Bilddaten data = _pin.getBildliste().get(_pin.getCurrentBild() - 1);
                switch (position) {
                    case 0:
                        value = titel + "\n\r" + data.getTitel();
                        break;
                    case 1: {
                        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
                        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
                        // Date and time use the device's format settings; a missing date shows the
                        // unknown label.
                        value = datum + "\n\r" + ((data.getAufnahmedatum() == null) ? unbekannt : (dateFormat.format(data.getAufnahmedatum()) + " " + timeFormat.format(data.getAufnahmedatum())));
                        break;
                    }
                    case 2:
                        value = markierung + "\n\r" + data.getMarkierungen();
                        break;
                    case 3:
                        value = personen + "\n\r" + data.getPersonenText();
                        break;
                }
            }
        }

        return value;
    }

    /**
     * The title row has its own layout, so a list recycles it only for the title row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the title row and type 1 is every other row, within the two types declared
        // above.
        return (position == 0) ? 0 : 1;
    }

    // create a row view for each detail item; the first row holds an editable title
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        if (convertView == null) {
            if (position == 0) {
                view = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.detailitem_edit, parent, false);
                // Padding is given in raw pixels, not dp.
                view.setPadding(8, 8, 8, 8);
            }
            else {
                view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.detailitem, parent, false);
                view.setPadding(8, 8, 8, 8);
            }
        } else {
            // ListView hands back a view of the same type as this row, so the cast matches the
            // layout chosen above.
            view = (LinearLayout) convertView;
        }

        String data = (String)getItem(position);
        if (data != null && data != "") {
            int index = data.indexOf("\n\r");

            TextView tv = (TextView) view.findViewById(R.id.DetailsTitel);
            // When no separator appears after the first character, the whole string becomes the
            // label.
            if (tv != null)
                tv.setText((index > 0) ? data.substring(0, index) : data.substring(0, data.length()));

            if (position == 0) {
                if (titelEdit != null) {
                    titelEdit.getText().toString();
                }
                EditText edit = (EditText) view.findViewById(R.id.DetailsTextEdit);
                // The title row's field is remembered so saveData can reach it; each new bind of
                // row 0 replaces the reference.
                titelEdit = edit;
                if (edit != null) {
                    // The value is the text after the two-character separator; without a
                    // separator, the field is emptied.
                    if ((index > -1) && ((index + 1) < data.length()))
                        edit.setText(data.substring(data.indexOf("\n\r") + 2));
                    else
                        edit.setText("");
                }
            }
            else {
                tv = (TextView) view.findViewById(R.id.DetailsText);
                if (tv != null) {
                    if ((index > -1) && ((index + 1) < data.length()))
                        tv.setText(data.substring(data.indexOf("\n\r") + 2));
                    else
                        tv.setText("");
                }
            }
        }

        return view;
    }

    public long getItemId(int position) {
        return 0;
    }

    public void saveData() {
        if (titelEdit != null) {
            titelEdit.getText().toString();
        }
    }


}

/*
 * Fills the sort dialog's list with one checkbox row per SortOption, ticking the row whose
 * position matches the sort field and order held in the AccountUtil singleton. getView also wires
 * a click on each checkbox that maps its position back to a field/order pair, writes the pair to
 * AccountUtil, asks the EarnFragment to reload and dismisses the AlertDialog. The two mappings
 * (read in getView, written in the click handler) must stay in step, or the dialog would tick a
 * different row from the one chosen. Row views are also collected so resetSelections can tick a
 * single row by index.
 */
package com.ixmemex.coinbit.features.earn.sort;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixmemex.coinbit.R;
import com.ixmemex.coinbit.features.earn.EarnFragment;

import java.util.ArrayList;
import java.util.List;

import app.account.AccountUtil;

/**
 * List adapter for the sort dialog. A checkbox click stores the chosen sort as a sort field/order
 * pair in AccountUtil, reloads the tasks and closes the dialog.
 */
public class SortOptionAdapter extends ArrayAdapter<SortOption> {
    Context context;
    private String TAG = "CM_SortOptionAdapter";
    private List<SortOption> itemList;
    /**
     * Row views kept for resetSelections, in the order addView first receives them; it is replaced
     * by a new empty list in the constructor.
     */
    private List<View> views = new ArrayList<>();
    private Context mContext;
    private EarnFragment mFragment;
    private AlertDialog mDialog;

    /**
     * The layout id 0 passed to ArrayAdapter is never used for inflation because getView inflates
     * sort_list_view_item itself; the fragment and dialog are kept only for the checkbox click
     * handler.
     */
    public SortOptionAdapter(Context context, EarnFragment fragment, AlertDialog dialog, ArrayList<SortOption> itemList) {
        super(context, 0, itemList);
        this.context = context;
        this.itemList = itemList;
        this.mFragment = fragment;
        this.mDialog = dialog;
        this.views = new ArrayList<>();
    }
    public  void addView(View view, int pos){

        // A view is appended only while the list holds no more than pos entries, so with rows
        // drawn 0, 1, 2 in turn index i holds row i, and redrawing an earlier position adds
        // nothing.
        if(views.size() <= pos) {
            views.add(view);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is, so every state set below must be set again for the new
        // position.
        View listItem = convertView;
        if (listItem == null)
            listItem = LayoutInflater.from(getContext()).inflate(R.layout.sort_list_view_item, parent, false);
        addView(listItem, position);

        CheckBox checkBox = (CheckBox) listItem.findViewById(R.id.checkBox);
        checkBox.setText(itemList.get(position).getText());
        // Cleared first because a recycled row may still carry the tick of the position it showed
        // before.
        checkBox.setChecked(false);
        // The pre-checked row follows the stored pair: an empty field checks row 0, priority/1 row
        // 0, reward/0 row 1, reward/1 row 2, anchor/0 row 3, anchor/1 row 4.
        if("".equals(AccountUtil.Companion.getInstance().getSortField()) && position == 0) {
            checkBox.setChecked(true);
        }  else if("priority".equals(AccountUtil.Companion.getInstance().getSortField()) && "1".equals(AccountUtil.Companion.getInstance().getSortOrder()) && position == 0) {
            checkBox.setChecked(true);
        } else if("reward".equals(AccountUtil.Companion.getInstance().getSortField()) && "0".equals(AccountUtil.Companion.getInstance().getSortOrder()) && position == 1) {
            checkBox.setChecked(true);
        }  else if("reward".equals(AccountUtil.Companion.getInstance().getSortField()) && "1".equals(AccountUtil.Companion.getInstance().getSortOrder()) && position == 2) {
            checkBox.setChecked(true);
        } else if("anchor".equals(AccountUtil.Companion.getInstance().getSortField()) && "0".equals(AccountUtil.Companion.getInstance().getSortOrder()) && position == 3) {
            checkBox.setChecked(true);
        }  else if("anchor".equals(AccountUtil.Companion.getInstance().getSortField()) && "1".equals(AccountUtil.Companion.getInstance().getSortOrder()) && position == 4) {
            checkBox.setChecked(true);
        }
        LinearLayout ll = (LinearLayout) listItem.findViewById(R.id.llContainer);
        // Tapping the row container outside the checkbox only logs; the sort choice is taken from
        // the checkbox click alone.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "view is :" + view.toString());


            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "viewwww is :" + view.toString());



                // The pairs written here mirror the pre-check table in getView, e.g. row 2 stores
                // reward/1, which getView ticks at row 2 next time; a position above 4 stores
                // nothing but still reloads and closes.
                if(position == 0) {
                    AccountUtil.Companion.getInstance().setSortField("priority");
                    AccountUtil.Companion.getInstance().setSortOrder("1");
                } else if (position == 1) {
                    AccountUtil.Companion.getInstance().setSortField("reward");
                    AccountUtil.Companion.getInstance().setSortOrder("0");
                } else if (position == 2) {
                    AccountUtil.Companion.getInstance().setSortField("reward");
                    AccountUtil.Companion.getInstance().setSortOrder("1");
                } else if (position == 3) {
                    AccountUtil.Companion.getInstance().setSortField("anchor");
                    AccountUtil.Companion.getInstance().setSortOrder("0");
                } else if (position == 4) {
                    AccountUtil.Companion.getInstance().setSortField("anchor");
                    AccountUtil.Companion.getInstance().setSortOrder("1");
                }
                // The reload is requested only after both values are stored, and the dialog closes
                // after that, so the list is rebuilt from the stored pair when the dialog is shown
                // again.
                mFragment.refreshAllTasks("0",true,false);
                mDialog.dismiss();
            }
        });


        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
            }
        });

        return listItem;
    }

    /**
     * Ticks the collected view at index pos and clears every other one, e.g. pos 1 with three
     * collected rows leaves only index 1 checked; a pos outside the list clears them all.
     */
    public void resetSelections(int pos) {
        Log.d(TAG, "resetSelections: " + pos);
        for (int i = 0; i < views.size(); i++) {
            View listItem = views.get(i);
            CheckBox currentCheckBox = (CheckBox) listItem.findViewById(R.id.checkBox);

            if(i == pos) {
                currentCheckBox.setChecked(true);
            } else {
                currentCheckBox.setChecked(false);
            }
        }
    }
}

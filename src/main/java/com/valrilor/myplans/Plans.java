package com.valrilor.myplans;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the plans as a table of rows and toggles a plan's completion on a background task. rowId
 * and rowComplete hold the last row whose check box was clicked.
 */
public class Plans extends AppCompatActivity {
    SQLController sqlCon;
    String rowId, rowComplete;
    TableLayout tbPlans;
    Button btnMark;
    ProgressDialog pd;

    /**
     * These are the intent extra keys shared with PlanDetailsActivity. The database column names
     * are spelled out separately in SQLController.
     */
    public static final String ID = "Id",
            PLANDATE = "PlanDate", NAME = "Name", DESCRIPTION = "Description",
            DEADLINE = "Deadline", PRIORITY = "Priority", COMPLETE = "Complete",
            REMIND = "Remind", REMDATE = "Remdate", SETS = "Settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plans);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // instantiate the database controller
        sqlCon = new SQLController(this);

        tbPlans = (TableLayout) findViewById(R.id.tbPlans);
        btnMark = (Button) findViewById(R.id.btnMark);

        btnMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts on the last check-box row stored in rowId and rowComplete. Before any check
                // box is clicked both are null, and the background task does nothing.
                markData();
            }
        });

        // The rows are built once here from the database contents at creation time.
        BuildTable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;
        // this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean rv;
        // mnAddBar and mnAdd both open the same empty Add Plan page.
        switch (item.getItemId()) {
            case R.id.mnAddBar:
                AddData();
                rv = true;
                break; // AddBar
            case R.id.mnAdd:
                AddData();
                rv = true;
                break; // Add
            case R.id.mnHelp:
                openHelp();
                rv = true;
                break; // Help
            default:
                rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    private void AddData() {
        // open the Add Plan page
        Intent intent = new Intent(getBaseContext(), PlanDetailsActivity.class);
        // set the current date and time as default and pass as an extra to the new page
        DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // With this zero-padded, largest-unit-first format, text order matches time order. That is
        // what lets selectAll sort PlanDate DESC as newest first.
        Date d = new Date();
        String date = df.format(d);
        intent.putExtra(PLANDATE, date);
        // All extras are passed as strings, so "0" means no priority, no reminder and default
        // settings.
        intent.putExtra(PRIORITY, "0");
        intent.putExtra(REMIND, "0");
        intent.putExtra(SETS, "0");
        startActivity(intent);
    }

    private void BuildTable() {
        // remove all existing views
        tbPlans.removeAllViews();
        // open the database
        sqlCon.open();
        // fetch all data and store in the cursor
        Cursor c = sqlCon.selectAll();
        sqlCon.close();
        // get the rows and columns returned
        int rows = c.getCount();
        int cols = c.getColumnCount();
        // move cursor to the first record in the results
        c.moveToFirst();
        // iterate through the results and build a view
        for (int i = 0; i < rows; i++) {
            // create a new row in the table
            // also get columns for checkbox and row onclick event
            TableRow row = new TableRow(this);
            // set the layout of the checkbox, head and body row
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            // declare views for Complete column and Head and Body rows
            AppCompatCheckBox cb_Complete = new AppCompatCheckBox(this);
            TextView tv_Body = new TextView(this);
            TableRow.LayoutParams params = new
                    TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 0, 5);
            // The check box is scaled 1.5 times in both axes, so it draws larger while keeping its
            // layout size.
            float cb_XY = 1.5f;
            // set the Complete check box scaling in both axis
            cb_Complete.setScaleX(cb_XY);
            cb_Complete.setScaleY(cb_XY);
            // set the Body row for wrap text and properties
            tv_Body.setLayoutParams(params);
            tv_Body.setGravity(Gravity.LEFT);
            tv_Body.setTextSize(13);
            tv_Body.setPadding(5, 5, 0, 5);
            tv_Body.setVisibility(View.VISIBLE);
            // set properties for lines
            tv_Body.setSingleLine(false);
            tv_Body.setMaxLines(4);
            tv_Body.setMinLines(2);
            // Called last, this fixes the height at exactly two lines and takes precedence over
            // the min and max limits above.
            tv_Body.setLines(2);

            // declare all fields in the Plans
            String id = "", date = "", name = "", descr = "", deadline = "",
                    prior = "", complete = "", remind = "", remdate = "",
                    priorSym = "";
            // iterate through the columns starting from 0
            // and store the values in the variables
            for (int j = 0; j < cols; j++) {
                String colVal = c.getString(j);
                // Column positions follow the allColumns order in selectAll: 0 Id through 8
                // RemDate. Reordering that array changes what lands in each variable.
                if (j == 0) id = colVal;
                else if (j == 1) date = colVal;
                else if (j == 2) name = colVal;
                else if (j == 3) descr = colVal;
                else if (j == 4) deadline = colVal;
                else if (j == 5) prior = colVal;
                else if (j == 6) complete = colVal;
                else if (j == 7) remind = colVal;
                else if (j == 8) remdate = colVal;
                // Priority "1", "2" and "3" map to one to three exclamation marks. Any other
                // value, including "0", leaves the symbol empty.
                if (prior.equals("1")) priorSym = "!";
                else if (prior.equals("2")) priorSym = "!!";
                else if (prior.equals("3")) priorSym = "!!!";
            }
            // shorten date and time to only date
            if (date.length() > 11) date = date.substring(0, 11);
            // With the "yyyy.MM.dd HH:mm:ss" format, keeping 11 characters leaves the date plus
            // the trailing space. For example, 19 characters become 11. Shorter values are left as
            // they are.
            if (deadline.length() > 11) deadline = deadline.substring(0, 11);

            // resize and color the Head row text
            SpannableString ss_Head = new SpannableString(name);
            ss_Head.setSpan(new RelativeSizeSpan(1.5f), 0, name.length(), 0);
            ss_Head.setSpan(new ForegroundColorSpan(Color.parseColor("#3E2723")), 0, name.length(), 0);
            // resize and color the priority symbols
            SpannableString ss_Prior = new SpannableString(priorSym);
            // A plan without priority gets no spans, only the empty string between the name and
            // the dates.
            if (priorSym.length() > 0) {
                ss_Prior.setSpan(new RelativeSizeSpan(1.5f), 0, priorSym.length(), 0);
                ss_Prior.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
                        0, priorSym.length(), 0);
            }
            // concatenate date and time
            SpannableString ss_Body = new SpannableString("\n" + date + " - " + deadline);

            // concatenate Head and Body rows
            tv_Body.setText(TextUtils.concat(ss_Head, " ", ss_Prior, ss_Body));

            // set the check box to checked if field value is 1
            if (complete.equals("1")) cb_Complete.setChecked(true);

            // define the onClick action of the Complete check box
            cb_Complete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // get the third child of the row view
                    // for the Id column holding the id
                    TextView tv0 = (TextView) row.getChildAt(2);
                    // The values are read from the hidden text views, not from the cursor, because
                    // the listener runs long after the loop has moved on.
                    rowId = tv0.getText().toString();
                    // get the ninth child of the row
                    // for the Complete column
                    TextView tv1 = (TextView) row.getChildAt(8);
                    // This is the stored Complete value from before the click. PlansAsync flips
                    // it: "0" becomes "1", and anything else becomes "0".
                    rowComplete = tv1.getText().toString();
                    // The row keeps the toggled value, so the next tap on this box toggles back.
                    tv1.setText(rowComplete.equals("0") ? "1" : "0");
                    // Is the Plan complete?
                    CheckBox cb = (CheckBox) view;
                    // mark the plan as complete or incomplete in the sqldb
                    markData();
                    // notify the Plan being completed
                    if (cb.isChecked()) {
                        // The toast is shown only when the box ends up checked. Unchecking updates
                        // the database silently.
                        CharSequence text =
                                "Congratulations! The plan has been completed.";
                        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }); // onclick listener for check box

            // add text view values to array list
            ArrayList<String> colValues = new ArrayList<>(8);
            colValues.add(id);
            // The hidden values keep the full date and deadline for the details screen; only the
            // shown text is cut.
            colValues.add(c.getString(1));
            colValues.add(name);
            colValues.add(descr);
            colValues.add(c.getString(4));
            colValues.add(prior);
            colValues.add(complete);
            colValues.add(remind);
            colValues.add(remdate);
            // add the Complete check box and Body row to the row view
            row.addView(cb_Complete);
            row.addView(tv_Body);
            // add invisible values to the row
            for (String col : colValues) {
                TextView tv_Row = new TextView(this);
                // GONE keeps these values in the row for the listeners without taking up any
                // space.
                tv_Row.setVisibility(View.GONE);
                tv_Row.setText(col);
                // add text views to the row view
                row.addView(tv_Row);
            } // for each loop

            // set the row onclick action to open the details page
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // get the third child of the row view
                    // for the Id column holding the id
                    TextView tv0 = (TextView) row.getChildAt(2);
                    String col0 = tv0.getText().toString();
                    // get the second value of the row
                    // for the PlanDate column
                    TextView tv1 = (TextView) row.getChildAt(3);
                    String col1 = tv1.getText().toString();
                    // get the third value of the row
                    // for the Name column
                    TextView tv2 = (TextView) row.getChildAt(4);
                    String col2 = tv2.getText().toString();
                    // get the fourth value of the row
                    // for the Description column
                    TextView tv3 = (TextView) row.getChildAt(5);
                    String col3 = tv3.getText().toString();
                    // get the fifth value of the row
                    // for the Deadline column
                    TextView tv4 = (TextView) row.getChildAt(6);
                    String col4 = tv4.getText().toString();
                    // get the sixth value of the row
                    // for the Priority column
                    TextView tv5 = (TextView) row.getChildAt(7);
                    String col5 = tv5.getText().toString();
                    // get the seventh value of the row
                    // for the Complete column
                    TextView tv6 = (TextView) row.getChildAt(8);
                    String col6 = tv6.getText().toString();
                    // get the eighth value of the row
                    // for the Remind column
                    TextView tv7 = (TextView) row.getChildAt(9);
                    String col7 = tv7.getText().toString();
                    // get the ninth value of the row
                    // for the Reminder Date column
                    TextView tv8 = (TextView) row.getChildAt(10);
                    String col8 = tv8.getText().toString();
                    // open the Plan details page
                    Intent intent = new Intent(getBaseContext(), PlanDetailsActivity.class);
                    // save all column values in extras
                    intent.putExtra(ID, col0);
                    intent.putExtra(PLANDATE, col1);
                    intent.putExtra(NAME, col2);
                    intent.putExtra(DESCRIPTION, col3);
                    intent.putExtra(DEADLINE, col4);
                    intent.putExtra(PRIORITY, col5);
                    intent.putExtra(COMPLETE, col6);
                    intent.putExtra(REMIND, col7);
                    intent.putExtra(REMDATE, col8);
                    // SETS is "0" both when adding and when opening an existing plan.
                    intent.putExtra(SETS, "0");
                    startActivity(intent);
                }
            }); // onclick listener for row

            // move cursor to the next record
            c.moveToNext();
            // add the row to the table layout
            tbPlans.addView(row);
            // add underline to the row by means of a view
            View vwLine = new View(this);
            // This is a 2-pixel divider. Each record therefore adds two children to tbPlans: the
            // row and this line.
            vwLine.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 2));
            vwLine.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.colorPrimaryDark));
            tbPlans.addView(vwLine);
        } // big for loop
        c.close();
    } // BuildTable

    private void openHelp() {
        // open the Help page
        Intent help = new Intent(this, HelpActivity.class);
        startActivity(help);
    }

    private void markData() {
        // create an instance of AsyncClass
        PlansAsync runAsync = new PlansAsync();
        runAsync.execute();
    }

    /**
     * Runs the Complete update off the UI thread. It reads the outer rowId and rowComplete and
     * overwrites rowComplete with the toggled value.
     */
    private class PlansAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // no plan has been selected yet
            if (rowId == null || rowComplete == null) return null;

            // has the plan been completed before?
            if (rowComplete.equals("0")) rowComplete = "1";
            else rowComplete = "0";

            // open the database
            sqlCon.open();
            // update the Complete field for the particular record
            sqlCon.markData(rowId, rowComplete);
            sqlCon.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    } // AsyncTask class
} // class

/*
 * Shows one plan in editable fields, filled from the launching intent's extras, and lets the user
 * save or delete it and set a daily reminder. The date pickers write into static fields and static
 * views, and _editTxt selects which field gets the formatted text. Save and delete run PlansAsync,
 * which reads the activity's string fields on a background thread and inserts, updates or deletes
 * through SQLController. Afterwards, if the switch was on, it schedules a repeating alarm for
 * OnAlarmReceiver, keyed by the plan id. Turning the switch off cancels that alarm.
 */
package com.valrilor.myplans;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PlanDetailsActivity extends AppCompatActivity {
    EditText etId;
    /**
     * These views are static so the static picker fragments and SetEditTextsDateTime can write
     * into them; each new instance of the screen replaces them.
     */
    static EditText etDate;
    EditText etName;
    EditText etDescr;
    static EditText etDeadline;
    RadioButton rbWithout;
    RadioButton rbMinor;
    RadioButton rbMajor;
    RadioButton rbUrgently;
    Switch swOnOff;
    static EditText etReminder;

    /**
     * A null or empty _id marks a new plan; after an insert it holds the new row's id.
     */
    String _id;
    String _date;
    String _name;
    String _descr;
    String _deadline;
    String _prior;
    String _complete;
    String _remind;
    String _remdate;
    /**
     * startAlarm sends "1" here, which makes onCreateOptionsMenu hide the delete item.
     */
    String _sets;

    LinearLayout rootFrame;
    ProgressDialog pd;
    /**
     * Set from the switch when saving or deleting; onPostExecute reads it to decide whether to
     * schedule the alarm.
     */
    boolean swState;

    PopupWindow popupWindow;

    SQLController sqlCon;
    /**
     * Date and time parts shared by both picker callbacks. _month holds 1-12, not Calendar's 0-11.
     */
    static int _year=0;
    static int _month=0;
    static int _day=0;
    static int _hour=0;
    static int _minute=0;
    /**
     * Names the field that the next picker result is written to: "etDate", "etDeadline" or
     * "etReminder".
     */
    static String _editTxt;
    /**
     * Kept after startAlarm so stopAlarm can reuse them; stopAlarm creates them when they are
     * null.
     */
    private AlarmManager alarmMng;
    private Intent alarmInt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sqlCon = new SQLController(this);
        Intent intent = getIntent();
        _id = intent.getStringExtra("Id");
        _date = intent.getStringExtra("PlanDate");
        _name = intent.getStringExtra("Name");
        _descr = intent.getStringExtra("Description");
        _deadline = intent.getStringExtra("Deadline");
        _prior = intent.getStringExtra("Priority");
        _remind = intent.getStringExtra("Remind");
        _remdate = intent.getStringExtra("Remdate");
        _sets = intent.getStringExtra("Settings");

        // Reads fixed positions of "yyyy.MM.dd HH:mm:ss": chars 0-3 year, 5-6 month, 8-9 day,
        // 11-12 hour, 14-15 minute. The text needs at least 16 characters.
        if((_remdate != null) && (_remdate != "") && (_remdate.length() > 0)) {
            _year = Integer.valueOf(_remdate.substring(0, 4));
            _month = Integer.valueOf(_remdate.substring(5, 7));
            _day = Integer.valueOf(_remdate.substring(8, 10));
            _hour = Integer.valueOf(_remdate.substring(11, 13));
            _minute = Integer.valueOf(_remdate.substring(14, 16));
        }

        rootFrame = (LinearLayout) findViewById(R.id.rootFrame);

        etId = (EditText) findViewById(R.id.etId);
        etDate = (EditText) findViewById(R.id.etDate);
        etName = (EditText) findViewById(R.id.etName);
        etDescr = (EditText) findViewById(R.id.etDescr);
        etDeadline = (EditText) findViewById(R.id.etDeadline);
        etReminder = (EditText) findViewById(R.id.etReminder);
        rbWithout = (RadioButton) findViewById(R.id.rbWithout);
        rbMinor = (RadioButton)findViewById(R.id.rbMinor);
        rbMajor = (RadioButton)findViewById(R.id.rbMajor);
        rbUrgently = (RadioButton)findViewById(R.id.rbUrgently);
        swOnOff = (Switch) findViewById(R.id.swOnOff);

        etId.setText(_id);
        etDate.setText(_date);
        etName.setText(_name);
        etDescr.setText(_descr);
        etDeadline.setText(_deadline);
        etReminder.setText(_remdate);
        // Missing extras default to "0" so the equals checks below have a value. Any priority
        // other than "1" to "3" selects Without.
        if(_prior == null) { _prior = "0";}
        if(_remind == null) {_remind = "0";}
        if(_prior.equals("1")){
            rbMinor.setChecked(true);
        }else if(_prior.equals("2")){
            rbMajor.setChecked(true);
        }else if(_prior.equals("3")){
            rbUrgently.setChecked(true);
        }else rbWithout.setChecked(true);

        // Only remind "1" shows the reminder field; otherwise it keeps the visibility set in the
        // layout.
        if(_remind.equals("1")){
            swOnOff.setChecked(true);
            etReminder.setVisibility(View.VISIBLE);
        }else {
            swOnOff.setChecked(false);
        }
        // The target name is set after show(), which is in time because the date callback only
        // fires once the user picks.
        etDate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                closeKeyboard(view);
                AppCompatDialogFragment datePicker = new DatePickerFragment();
                datePicker.show(getSupportFragmentManager(), "datePicker");
                _editTxt = "etDate";
            } });
        etDeadline.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                closeKeyboard(view);
                AppCompatDialogFragment datePicker = new DatePickerFragment();
                datePicker.show(getSupportFragmentManager(), "datePicker");
                _editTxt = "etDeadline";
            } });
        // Both pickers are opened. Each callback rebuilds the whole reminder text from the shared
        // static fields, so a cancelled picker leaves its part at the earlier value.
        etReminder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                closeKeyboard(view);
                AppCompatDialogFragment timePicker = new TimePickerFragment();
                timePicker.show(getSupportFragmentManager(), "timePicker");
                AppCompatDialogFragment datePicker = new DatePickerFragment();
                datePicker.show(getSupportFragmentManager(), "datePicker");
                _editTxt = "etReminder";
            } });
        swOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b){
                // Switching on fills the reminder with the current time, in the same format that
                // startAlarm parses, and fades it in.
                if (b) {
                    swState = true;
                    DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                    Date d = new Date();
                    etReminder.setText(df.format(d));
                    etReminder.setAlpha(0f);
                    etReminder.setVisibility(View.VISIBLE);
                    etReminder.animate()
                            .translationX(0)
                            .alpha(1f);
                }else{
                    // Switching off slides the field out and hides it. For a plan that has an id,
                    // it also cancels that plan's alarm.
                    swState = false;
                    etReminder.animate()
                            .translationX(etReminder.getWidth())
                            .alpha(0f)
                            .setListener(new AnimatorListenerAdapter(){
                                @Override
                                public void onAnimationEnd(Animator animator){
                                    super.onAnimationEnd(animator);
                                } });
                    etReminder.setVisibility(View.INVISIBLE);
                if((_id != null) && (!_id.equals("")) && (_id.length() > 0)) {
                    stopAlarm(Integer.valueOf(_id));
                }
                }
                }});
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        if(_sets.equals("1")){
            menu.findItem(R.id.mnDelete).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            // Save and Delete are handled here; other items, such as the Up button, go to the
            // default handling.
            case R.id.mnSave: SaveData();break;
            case R.id.mnDelete: DeleteData();break;
            default: result = super.onOptionsItemSelected(item);
        } return result;
    }

    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event){
        boolean result = true;
        // Back is handled on key release: instead of finishing, it goes through BackToPlans.
        if(keyCode==  KeyEvent.KEYCODE_BACK){
            BackToPlans();
        }else{
            result = super.onKeyUp(keyCode,event);
        } return result;
    }
    public void onRadioButtonClicked(View v){
        boolean checked = ((RadioButton) v).isChecked();
        switch(v.getId()){
            case R.id.rbWithout:
                break;
        }
    }

    private void SetViewsAvailTo(boolean settings){
        if(settings) {
            etDate.setKeyListener((KeyListener) etDate.getTag());
            etName.setKeyListener((KeyListener) etName.getTag());
            etDescr.setKeyListener((KeyListener) etDescr.getTag());
            etDeadline.setKeyListener((KeyListener) etDeadline.getTag());
        }else{
            closeKeyboard(etDate);
            closeKeyboard(etName);
            closeKeyboard(etDescr);
            closeKeyboard(etDeadline);
            etDate.setTag(etDate.getKeyListener());
            etDate.setKeyListener(null);
            etName.setTag(etName.getKeyListener());
            etName.setKeyListener(null);
            etDescr.setTag(etDescr.getKeyListener());
            etDescr.setKeyListener(null);
            etDeadline.setTag(etDeadline.getKeyListener());
            etDeadline.setKeyListener(null);
        }
    }
    private void SetAllViewAvailTo(View view,boolean settings){
        view.setEnabled(settings);
        if(view instanceof ViewGroup){
            for(int i =0; i<((ViewGroup)view).getChildCount();i++){
                View inView = ((ViewGroup) view).getChildAt(i);
                SetAllViewAvailTo(inView,settings);
            }
        } }
    /**
     * NEW_TASK with CLEAR_TASK removes every activity in the task, this one included, so a fresh
     * Plans screen is left alone; the switch runs without animation.
     */
    private void BackToPlans(){
        Intent i = new Intent(this,Plans.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /**
     * The plan id is the request code, so each plan has its own alarm, and stopAlarm with the same
     * id cancels it.
     */
    private void startAlarm(int requestCode){
        alarmMng = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmInt = new Intent(this,OnAlarmReceiver.class);
        // These extras match the keys OnAlarmReceiver forwards to this screen when the reminder
        // fires.
        alarmInt.putExtra("Id",_id);
        alarmInt.putExtra("Name",_name);
        alarmInt.putExtra("PlanDate",_date);
        alarmInt.putExtra("Description",_descr);
        alarmInt.putExtra("Deadline",_deadline);
        alarmInt.putExtra("Priority",_prior);
        alarmInt.putExtra("Remind",_remind);
        alarmInt.putExtra("Remdate",_remdate);
        alarmInt.putExtra("Settings","1");
        // FLAG_UPDATE_CURRENT puts this save's extras into a pending intent the plan already holds.
        PendingIntent pending = PendingIntent.getBroadcast(this, requestCode, alarmInt, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The time is the saved reminder text, parsed as in onCreate. Its month holds 1-12 while
        // Calendar.MONTH is 0-based, so March (3) becomes 2.
        calendar.set(Calendar.YEAR,Integer.valueOf(_remdate.substring(0, 4)));
        calendar.set(Calendar.MONTH,Integer.valueOf(_remdate.substring(5, 7)) - 1);
        calendar.set(Calendar.DATE,Integer.valueOf(_remdate.substring(8, 10)));
        calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(_remdate.substring(11, 13)));
        calendar.set(Calendar.MINUTE,Integer.valueOf(_remdate.substring(14, 16)));
        calendar.set(Calendar.SECOND,0);
        // The reminder repeats daily from the chosen time.
        // Milliseconds keep the current value, since only the fields down to seconds are reset.
        alarmMng.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pending);
    }
    /**
     * PendingIntent matching ignores extras, so an intent for the same receiver with the same
     * request code matches the one from startAlarm, and cancel removes that alarm.
     */
    private void stopAlarm(int requestCode){
        if(alarmMng == null){
            alarmMng = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        if(alarmInt == null){
            alarmInt = new Intent(this,OnAlarmReceiver.class);
        }
        PendingIntent pending = PendingIntent.getBroadcast(this,requestCode,alarmInt,0);
        alarmMng.cancel(pending);
    }

    /**
     * Shows a focusable popup asking for confirmation; only the Yes button deletes.
     */
    private void DeleteData(){
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup,null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,true);
        // Elevation on a popup exists only from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            popupWindow.setElevation(15.0f);
        }
        Button btnYes = (Button)popupView.findViewById(R.id.btnYes);
        Button btnNo = (Button)popupView.findViewById(R.id.btnNo);
        btnYes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Turning the switch off cancels the plan's alarm and keeps onPostExecute from
                // setting it again. Type "2" deletes. The screen returns to Plans without waiting
                // for the background delete.
                swOnOff.setChecked(false);
                new PlansAsync().execute("2", _id);
                popupWindow.dismiss();
                BackToPlans();
            } });
        btnNo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            } });
        closeKeyboard(getCurrentFocus());
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0,0);
    }

    /**
     * Copies the views into the string fields that PlansAsync reads in the background, so they
     * must be set before execute is called.
     */
    private void SaveData(){
        closeKeyboard(getCurrentFocus());
        _date = etDate.getText().toString();
        _name = etName.getText().toString();
        _descr = etDescr.getText().toString();
        _deadline = etDeadline.getText().toString();
        _remdate = etReminder.getText().toString();
        // Maps the radio buttons to "1", "2", "3" or "0", the same codes onCreate reads.
        if(rbMinor.isChecked()){
            _prior = "1";
        }else if(rbMajor.isChecked()){
            _prior = "2";
        }else if(rbUrgently.isChecked()){
            _prior = "3";
        }else {
            _prior = "0";
        }
        if(swOnOff.isChecked()){
            _remind = "1";
        }else {
            _remind = "0";
        }
        // Type "0" inserts a new plan; "1" updates the row whose id is present.
        String _type = "0";
        if((_id != null) && (!_id.equals("")) && (_id.length() > 0)) {
            _type = "1";
        }
        if(swOnOff.isChecked()){
            swState = true;
        }else{
            swState = false;
        }
                new PlansAsync().execute(_type,_id);
                // The toast appears at once, before the background write has finished.
                Toast.makeText(this,"Saved",Toast.LENGTH_SHORT).show();
    }

    /**
     * param[0] is the operation type ("0" insert, "1" update, "2" delete) and param[1] the plan
     * id; the other values come from the activity's fields.
     */
    private class PlansAsync extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
            pd = new ProgressDialog(PlanDetailsActivity.this);
            pd.setTitle("Please Wait...");
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected String doInBackground(String... param){
            String type = param[0];
            String id = param[1];
            int prior = Integer.valueOf(_prior);
            // Every insert and update writes completion as 0.
            int complete = 0;
            int remind = Integer.valueOf(_remind);
            sqlCon.open();
            if(type.equals("0")) {
                // insertData returns the new id. Keeping it in _id makes later saves update this
                // row and gives the alarm its request code.
                _id = sqlCon.insertData(_date, _name, _descr, _deadline, prior, complete, remind,_remdate);
            }else if(type.equals("1")){
                sqlCon.updateData(id, _date, _name, _descr, _deadline, prior, complete, remind,_remdate);
            }else if(type.equals("2")){
                sqlCon.deleteData(id);
            }
            sqlCon.close();
            return null;
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            pd.dismiss();
            // Runs on the UI thread after the database work. After a new plan is inserted, for
            // example, _id goes from null to the returned id, say "7", and the alarm then uses
            // request code 7.
            if(swState) {
                startAlarm(Integer.valueOf(_id));
            }
        }
    }

    public void closeKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens at today's date. onDateSet turns the picker's 0-based month into 1-12, so a picked
     * month index 2 is stored as 3.
     */
    public static class DatePickerFragment extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener{
        @Override
        public Dialog onCreateDialog(Bundle savedInstance){
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);
            return new DatePickerDialog(getActivity(),this,year,month,day);
        }
       public void onDateSet(DatePicker view,int year,int month,int day){
            _year = year;
            _month = month + 1;
            _day = day;
            SetEditTextsDateTime();
        }
    }

    /**
     * Opens at the current time and uses a 12- or 24-hour clock according to the device setting.
     */
    public static class TimePickerFragment extends AppCompatDialogFragment implements TimePickerDialog.OnTimeSetListener{
        @Override
        public Dialog onCreateDialog(Bundle savedInstance){
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            return new TimePickerDialog(getActivity(),this,hour,minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
        }
        public void onTimeSet(TimePicker view,int hourOfDay,int minute){
            _hour = hourOfDay;
            _minute = minute;
            SetEditTextsDateTime();
        }
    }

    /**
     * Zero-pads month, day, hour and minute to two digits. For example, month 3, day 5, hour 9 and
     * minute 7 become "03", "05", "09" and "07". The date fields get "yyyy.MM.dd", while the
     * reminder adds " HH:mm:00", which matches the positions startAlarm and onCreate parse. An
     * unknown _editTxt writes nothing.
     */
    public static void SetEditTextsDateTime(){
        String y = String.valueOf(_year);
        String m = String.valueOf(_month);
        if(m.length() == 1){
            m = "0" + m;
        }
        String d = String.valueOf(_day);
        if(d.length() == 1){
            d = "0" + d;
        }
        String h = String.valueOf(_hour);
        if(h.length() == 1){
            h = "0" + h;
        }
        String mi = String.valueOf(_minute);
        if(mi.length() == 1){
            mi = "0" + mi;
        }
        if(_editTxt.equals("etDate")){
            etDate.setText(y + "." + m + "." + d);
        }else if(_editTxt.equals("etDeadline")){
            etDeadline.setText(y + "." + m + "." + d);
        }else if(_editTxt.equals("etReminder")){
            etReminder.setText(y+"."+m+"."+d+" "+h+":"+mi+":00");
        }
    }
}

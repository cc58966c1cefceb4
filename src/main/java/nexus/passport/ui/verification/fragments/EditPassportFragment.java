/*
 * Builds, entirely in code, a scrolling form for reviewing and correcting a scanned identity
 * document before it is confirmed. The name and number fields write their trimmed text into a
 * shared ConfirmDocument.ConfirmPassport as the user types. The date, country and gender fields
 * are read-only and are filled through pickers and sheets. setDocument seeds that object and the
 * form from the document's MRZ data, and it can be called before or after the view exists because
 * onCreateView replays it with the stored arguments. After each change checkFillFields
 * re-evaluates the form and enables the Next button, which hands the passport and the original
 * document to the registered DocumentEditListener.
 */
package nexus.passport.ui.verification.fragments;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import nexus.appui.Theme;
import nexus.appui.ui.BaseFragment;
import nexus.appui.ui.SelectCountryDialog;
import nexus.appui.ui.SelectMenuItem;
import nexus.appui.ui.SelectMenuSheet;
import nexus.appui.utils.ViewUtils;
import nexus.passport.R;
import nexus.passport.methods.ConfirmDocument;
import nexus.passport.methods.SubmitDocument;

public class EditPassportFragment extends BaseFragment {

    /**
     * Log tag for the single debug message written in onCreateView.
     */
    private static final String TAG = "NgnPassportsFragment";

    private Button nextBtn;
    private EditText edtLast;
    private EditText edtFirst;
    private EditText edtMid;
    private EditText edtPassNumber;
    private EditText edtBirth;
    private EditText edtExpire;
    private EditText edtCountry;
    private EditText edtSex;
    /**
     * Receives the edited passport when Next is pressed; it may stay null, in which case the
     * button only hides the keyboard.
     */
    private DocumentEditListener listener;
    /**
     * Document last passed to setDocument, kept so onCreateView can replay it and so it can be
     * returned alongside the edited passport.
     */
    private SubmitDocument.Document document;
    /**
     * Placeholder used until setDocument replaces it: empty strings, the current time for all
     * three timestamps, sex "M" and a fresh random UUID as the last argument. The handlers below
     * read this field at call time rather than capturing an instance, so they always write into
     * whichever passport is current.
     */
    private ConfirmDocument.ConfirmPassport passport = new ConfirmDocument.ConfirmPassport("", "", "", System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis(), "", "M", "", "", "", UUID.randomUUID().toString());
    /**
     * Becomes the first constructor argument of the passport rebuilt in setDocument.
     */
    private String docType;
    /**
     * Both calendars hold the dates offered by the pickers, and they keep whatever time of day
     * they were given, so picked dates carry that time into the stored millis.
     */
    private Calendar expireCalendar;
    private Calendar birthCalendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        Typeface typef;

        // Init calendars
        birthCalendar = Calendar.getInstance();
        expireCalendar = Calendar.getInstance();

        // Font for texts
        typef = Theme.font_2;
        int pad = Theme.dp(15);

        ScrollView rootScroll = new ScrollView(getContext());
        // fillViewport lets the content column stretch to the full height even when the form is
        // shorter than the screen.
        rootScroll.setFillViewport(true);
        rootScroll.setLayoutParams(ViewUtils.scrollMatchMatch());

        // Main view
        LinearLayout llv = new LinearLayout(getContext());
        rootScroll.addView(llv, ViewUtils.scrollMatchMatch());
        llv.setBackgroundColor(getTheme().getColor("key_mainBackground"));
        llv.setOrientation(LinearLayout.VERTICAL);
        llv.setPadding(pad, pad, pad, pad);
        // Tapping empty space in the column dismisses the keyboard.
        llv.setOnClickListener(view -> ViewUtils.hideSoftKeyboard(getContext(), view));

        // Title
        TextView tv_type = new TextView(getContext());
        llv.addView(tv_type, ViewUtils.linearMatchWrap());
        tv_type.setTypeface(typef, Typeface.BOLD);
        tv_type.setText(R.string.edit_passport_title);
        tv_type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv_type.setTextColor(getTheme().getColor("key_rowTextBlack"));
        tv_type.setPadding(0, Theme.dp(45), 0, Theme.dp(10));

        // Fields
        int editCol = 0xffdcdcdc;

        TextView tv_lname = new TextView(getContext());
        llv.addView(tv_lname, ViewUtils.linearMatchWrap());
        tv_lname.setTypeface(typef);
        tv_lname.setText(R.string.last_name_no);
        tv_lname.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_lname.setTextColor(getTheme().getColor("key_greyColor"));
        tv_lname.setPadding(0, Theme.dp(5), 0, Theme.dp(2));
        edtLast = new EditText(getContext());
        llv.addView(edtLast, ViewUtils.linearMatchWrap());
        // Single-line text capped at 20 characters, the same limit as the first and middle name
        // fields.
        edtLast.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edtLast.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        edtLast.setSingleLine(true);
        edtLast.setTypeface(typef, Typeface.BOLD);
        edtLast.setBackground(ViewUtils.getRect(editCol, 7));
        edtLast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edtLast.setTextColor(Color.BLACK);
        // Each change copies the trimmed text into the passport and re-runs the completeness
        // check. The same happens when setDocument calls setText, so the explicit setter calls
        // there run afterwards and overwrite this value.
        edtLast.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passport.setLast_name(edtLast.getText().toString().trim());
                checkFillFields();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        TextView tv_name = new TextView(getContext());
        llv.addView(tv_name, ViewUtils.linearMatchWrap());
        tv_name.setTypeface(typef);
        tv_name.setText(R.string.first_name_no);
        tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_name.setTextColor(getTheme().getColor("key_greyColor"));
        tv_name.setPadding(0, Theme.dp(5), 0, Theme.dp(2));
        edtFirst = new EditText(getContext());
        llv.addView(edtFirst, ViewUtils.linearMatchWrap());
        edtFirst.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        edtFirst.setTypeface(typef, Typeface.BOLD);
        edtFirst.setSingleLine(true);
        edtFirst.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edtFirst.setBackground(ViewUtils.getRect(editCol, 7));
        edtFirst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edtFirst.setTextColor(Color.BLACK);
        // Same pattern as the last name: the trimmed text goes to the passport on every change.
        edtFirst.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passport.setFirst_name(edtFirst.getText().toString().trim());
                checkFillFields();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        TextView tv_mid_name = new TextView(getContext());
        llv.addView(tv_mid_name, ViewUtils.linearMatchWrap());
        tv_mid_name.setTypeface(typef);
        tv_mid_name.setText(R.string.middle_name);
        tv_mid_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_mid_name.setTextColor(getTheme().getColor("key_greyColor"));
        tv_mid_name.setPadding(0, Theme.dp(5), 0, Theme.dp(2));
        edtMid = new EditText(getContext());
        llv.addView(edtMid, ViewUtils.linearMatchWrap());
        edtMid.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edtMid.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        edtMid.setSingleLine(true);
        edtMid.setTypeface(typef, Typeface.BOLD);
        edtMid.setBackground(ViewUtils.getRect(editCol, 7));
        edtMid.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edtMid.setTextColor(Color.BLACK);
        // The middle name is optional on its own, but in checkFillFields it can stand in for an
        // empty last name.
        edtMid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passport.setMiddle_name(edtMid.getText().toString().trim());
                checkFillFields();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        TextView tv_pass = new TextView(getContext());
        llv.addView(tv_pass, ViewUtils.linearMatchWrap());
        tv_pass.setTypeface(typef);
        tv_pass.setText(R.string.seria_pass_number);
        tv_pass.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_pass.setTextColor(getTheme().getColor("key_greyColor"));
        tv_pass.setPadding(0, Theme.dp(5), 0, Theme.dp(2));
        edtPassNumber = new EditText(getContext());
        llv.addView(edtPassNumber, ViewUtils.linearMatchWrap());
        edtPassNumber.setTypeface(typef, Typeface.BOLD);
        // Up to 15 characters. setAllCaps only changes how the text is displayed, so the passport
        // receives the text as typed.
        edtPassNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        edtPassNumber.setAllCaps(true);
        edtPassNumber.setSingleLine(true);
        edtPassNumber.setBackground(ViewUtils.getRect(editCol, 7));
        edtPassNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edtPassNumber.setTextColor(Color.BLACK);
        edtPassNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passport.setNumber(edtPassNumber.getText().toString().trim());
                checkFillFields();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Birthday and country
        LinearLayout llBirthCountry = new LinearLayout(getContext());
        llv.addView(llBirthCountry, ViewUtils.linearMatchWrap());
        llBirthCountry.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout llBirth = new LinearLayout(getContext());
        llBirthCountry.addView(llBirth, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.75f));
        llBirth.setOrientation(LinearLayout.VERTICAL);
        llBirth.setPadding(0, 0, Theme.dp(2), 0);
        TextView tv_birthdate = new TextView(getContext());
        llBirth.addView(tv_birthdate, ViewUtils.linearMatchWrap());
        tv_birthdate.setTypeface(typef);
        tv_birthdate.setText(R.string.birthdate);
        tv_birthdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_birthdate.setTextColor(getTheme().getColor("key_greyColor"));
        tv_birthdate.setPadding(0, Theme.dp(5), 0, Theme.dp(2));
        edtBirth = new EditText(getContext());
        llBirth.addView(edtBirth, ViewUtils.linearMatchWrap());
        edtBirth.setTypeface(typef, Typeface.BOLD);
        edtBirth.setSingleLine(true);
        // Ten characters fits the MM.dd.yyyy output of formatDate exactly.
        edtBirth.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        edtBirth.setBackground(ViewUtils.getRect(editCol, 7));
        edtBirth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edtBirth.setTextColor(Color.BLACK);
        // Not focusable, so touching it never opens the keyboard; the click opens a date picker
        // instead.
        edtBirth.setClickable(true);
        edtBirth.setFocusable(false);
        edtBirth.setFocusableInTouchMode(false);
        edtBirth.setOnClickListener(v -> {
            // The picker starts at birthCalendar's current date. The month is zero-based in both
            // the picker and Calendar, so it is copied as is. Example: choosing 14 May 1990 sets
            // MONTH to 4, stores the millis for that day at the calendar's kept time of day, and
            // shows 05.14.1990.
            new DatePickerDialog(getContext(), (view, year, monthOfYear, dayOfMonth) -> {
                ViewUtils.hideSoftKeyboard(getContext(), edtCountry);
                birthCalendar.set(Calendar.YEAR, year);
                birthCalendar.set(Calendar.MONTH, monthOfYear);
                birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                passport.setDate_of_birth(birthCalendar.getTimeInMillis());
                edtBirth.setText(formatDate(birthCalendar.getTime()));
                checkFillFields();
            }, birthCalendar.get(Calendar.YEAR), birthCalendar.get(Calendar.MONTH), birthCalendar.get(Calendar.DAY_OF_MONTH)
            ).show();
        });

        LinearLayout llCountry = new LinearLayout(getContext());
        llBirthCountry.addView(llCountry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));
        llCountry.setOrientation(LinearLayout.VERTICAL);
        llCountry.setPadding(Theme.dp(5), 0, 0, 0);
        TextView tv_country = new TextView(getContext());
        llCountry.addView(tv_country, ViewUtils.linearMatchWrap());
        tv_country.setTypeface(typef);
        tv_country.setText(R.string.country);
        tv_country.setGravity(Gravity.CENTER);
        tv_country.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_country.setTextColor(getTheme().getColor("key_greyColor"));
        tv_country.setPadding(0, Theme.dp(5), 0, Theme.dp(2));
        edtCountry = new EditText(getContext());
        llCountry.addView(edtCountry, ViewUtils.linearMatchWrap());
        edtCountry.setTypeface(typef, Typeface.BOLD);
        edtCountry.setSingleLine(true);
        edtCountry.setClickable(true);
        edtCountry.setFocusable(false);
        edtCountry.setFocusableInTouchMode(false);
        edtCountry.setGravity(Gravity.CENTER);
        edtCountry.setBackground(ViewUtils.getRect(editCol, 7));
        edtCountry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edtCountry.setTextColor(Color.BLACK);
        // Country comes only from the selection dialog; the code returned by getISO3Country goes
        // to both the passport and the field.
        edtCountry.setOnClickListener(v -> {
            ViewUtils.hideSoftKeyboard(requireContext(), edtCountry);
            SelectCountryDialog.getInstance(requireActivity()).showCountries(country -> {
                passport.setCountry(country.getISO3Country());
                edtCountry.setText(country.getISO3Country());
                checkFillFields();
            });
        });

        // Expire and sex
        LinearLayout llExpireSex = new LinearLayout(getContext());
        llv.addView(llExpireSex, ViewUtils.linearMatchWrap());
        llExpireSex.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout llDate = new LinearLayout(getContext());
        llExpireSex.addView(llDate, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.75f));
        llDate.setOrientation(LinearLayout.VERTICAL);
        llDate.setPadding(0, 0, Theme.dp(2), 0);
        TextView tv_expired = new TextView(getContext());
        llDate.addView(tv_expired, ViewUtils.linearMatchWrap());
        tv_expired.setTypeface(typef);
        tv_expired.setText(R.string.expired_date);
        tv_expired.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_expired.setTextColor(getTheme().getColor("key_greyColor"));
        tv_expired.setPadding(0, Theme.dp(5), 0, Theme.dp(2));
        edtExpire = new EditText(getContext());
        llDate.addView(edtExpire, ViewUtils.linearMatchWrap());
        edtExpire.setTypeface(typef, Typeface.BOLD);
        edtExpire.setSingleLine(true);
        edtExpire.setBackground(ViewUtils.getRect(editCol, 7));
        edtExpire.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edtExpire.setTextColor(Color.BLACK);
        edtExpire.setClickable(true);
        edtExpire.setFocusable(false);
        edtExpire.setFocusableInTouchMode(false);
        // Works like the birth date picker, but this field has no length filter.
        edtExpire.setOnClickListener(v -> {
            new DatePickerDialog(getContext(), (view, year, monthOfYear, dayOfMonth) -> {
                ViewUtils.hideSoftKeyboard(requireContext(), edtExpire);
                expireCalendar.set(Calendar.YEAR, year);
                expireCalendar.set(Calendar.MONTH, monthOfYear);
                expireCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                passport.setExpiration_date(expireCalendar.getTimeInMillis());
                edtExpire.setText(formatDate(expireCalendar.getTime()));
                checkFillFields();
            }, expireCalendar.get(Calendar.YEAR), expireCalendar.get(Calendar.MONTH), expireCalendar.get(Calendar.DAY_OF_MONTH)
            ).show();
        });

        LinearLayout llSex = new LinearLayout(getContext());
        llExpireSex.addView(llSex, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));
        llSex.setOrientation(LinearLayout.VERTICAL);
        llSex.setPadding(Theme.dp(5), 0, 0, 0);
        TextView tv_sex = new TextView(getContext());
        llSex.addView(tv_sex, ViewUtils.linearMatchWrap());
        tv_sex.setTypeface(typef);
        tv_sex.setText(R.string.gender);
        tv_sex.setGravity(Gravity.CENTER);
        tv_sex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_sex.setTextColor(getTheme().getColor("key_greyColor"));
        tv_sex.setPadding(0, Theme.dp(5), 0, Theme.dp(2));
        edtSex = new EditText(getContext());
        llSex.addView(edtSex, ViewUtils.linearMatchWrap());
        edtSex.setTypeface(typef, Typeface.BOLD);
        edtSex.setSingleLine(true);
        edtSex.setClickable(true);
        edtSex.setFocusable(false);
        edtSex.setFocusableInTouchMode(false);
        edtSex.setGravity(Gravity.CENTER);
        edtSex.setBackground(ViewUtils.getRect(editCol, 7));
        edtSex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edtSex.setTextColor(Color.BLACK);
        // Offers male then female. Position 0 maps to "M" and any other position to "F", and that
        // letter is what both the passport and the field receive.
        edtSex.setOnClickListener(v -> {
            ViewUtils.hideSoftKeyboard(getContext(), edtSex);
            ArrayList<SelectMenuItem> itemsList = new ArrayList<>();
            itemsList.add(new SelectMenuItem(getString(R.string.male)));
            itemsList.add(new SelectMenuItem(getString(R.string.female)));
            SelectMenuSheet sdlg = new SelectMenuSheet(getActivity(), getString(R.string.select_gender), itemsList, false, null);
            sdlg.showDialog(position -> {
                String sex;
                if (position == 0)
                    sex = "M";
                else
                    sex = "F";
                passport.setSex(sex);
                edtSex.setText(sex);
                checkFillFields();
            });
        });

        // Starts disabled with a grey background; checkFillFields is the only place that switches
        // it afterwards.
        nextBtn = new Button(getContext());
        nextBtn.setTextColor(Color.WHITE);
        nextBtn.setEnabled(false);
        nextBtn.setPadding(Theme.dp(25), 0, Theme.dp(25), 0);
        nextBtn.setBackground(ViewUtils.getRect(getTheme().getColor("key_dividerGrey"), Theme.dp(20)));
        nextBtn.setText(R.string.next);
        nextBtn.setTypeface(typef);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Theme.dp(45));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, Theme.dp(35), 0, 0);
        llv.addView(nextBtn, lp);
        // Hands over the live passport object together with the document it was seeded from.
        nextBtn.setOnClickListener(view -> {
            ViewUtils.hideSoftKeyboard(getContext(), view);
            if (listener != null)
                listener.documentEdited(passport, document);
        });

        // Replays any document given before the view existed, now that every field and nextBtn are
        // built. With a null document nothing changes and the placeholder passport remains.
        setDocument(document, docType);

        return rootScroll;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Can be set at any time, because it is read only when Next is pressed.
     */
    public void setListener(DocumentEditListener listener) {
        this.listener = listener;
    }

    /**
     * Seeds the form from a scanned document. It stores both arguments first, so a call made
     * before onCreateView is not lost, and it does view work only when the document is non-null
     * and the views exist. That path requires document.getMrz() to be non-null. An ID card takes
     * precedence over a passport. If the MRZ holds neither, the passport keeps its placeholder
     * values apart from docType.
     */
    public void setDocument(SubmitDocument.Document document, String docType) {
        this.document = document;
        this.docType = docType;
        if (document != null && edtFirst != null) {
            // A fresh passport discards any earlier edits, and docType becomes its first
            // constructor argument.
            passport = new ConfirmDocument.ConfirmPassport(docType, "", "", System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis(), "", "M", "", "", "", UUID.randomUUID().toString());
            if (document.getMrz().getIdcard() != null) {
                SubmitDocument.IDCard idCard = document.getMrz().getIdcard();
                // setText fires the text watchers, which already store trimmed values; the setter
                // calls that follow then store the card's values untrimmed.
                edtFirst.setText(idCard.getNames());
                edtLast.setText(idCard.getLastName());
                edtPassNumber.setText(idCard.getNumber());
                passport.setFirst_name(idCard.getNames());
                passport.setLast_name(idCard.getLastName());
                passport.setNumber(idCard.getNumber());
                passport.setExpiration_date(idCard.getExpirationDate());
                passport.setIssue_date(idCard.getIssueDate());
                passport.setDate_of_birth(idCard.getDOB());
                passport.setSex(idCard.getSex());
                passport.setCountry(idCard.getCountry());
                passport.setNationality(idCard.getNationality());
                passport.setType(idCard.getType());
                // The card's national ID fills the personal number field of the passport.
                passport.setPersonal_number(idCard.getNationalID());
            }
            else if (document.getMrz().getPassport() != null) {
                SubmitDocument.Passport pass = document.getMrz().getPassport();
                edtFirst.setText(pass.getNames());
                edtLast.setText(pass.getLastName());
                edtPassNumber.setText(pass.getNumber());
                passport.setFirst_name(pass.getNames());
                passport.setLast_name(pass.getLastName());
                passport.setNumber(pass.getNumber());
                passport.setExpiration_date(pass.getExpirationDate());
                passport.setIssue_date(pass.getIssueDate());
                passport.setDate_of_birth(pass.getDOB());
                passport.setSex(pass.getSex());
                passport.setCountry(pass.getCountry());
                passport.setNationality(pass.getNationality());
                passport.setType(pass.getType());
                passport.setPersonal_number(pass.getPersonalNumber());
            }
            // A zero or negative date falls back to now for the calendars and the displayed text
            // only, while the passport keeps the value it read. Example: an expiration of 0 shows
            // today's date, and the field then counts as filled in checkFillFields.
            Date expDate = new Date(passport.getExpiration_date() > 0 ? passport.getExpiration_date() : System.currentTimeMillis());
            Date birthDate = new Date(passport.getDate_of_birth() > 0 ? passport.getDate_of_birth() : System.currentTimeMillis());
            expireCalendar.setTime(expDate);
            birthCalendar.setTime(birthDate);
            edtExpire.setText(formatDate(expDate));
            edtBirth.setText(formatDate(birthDate));
            edtCountry.setText(passport.getCountry());
            edtSex.setText(passport.getSex());
            // Runs once more so that the fields without watchers (dates, country and sex) are
            // included in the check.
            checkFillFields();
        }
    }

    /**
     * The US locale keeps the digits and separators fixed regardless of the device language.
     * Example: 3 January 2030 becomes 01.03.2030.
     */
    private String formatDate(Date date) {
        return new SimpleDateFormat("MM.dd.yyyy", Locale.US).format(date);
    }

    /**
     * Enables Next only when the first name is non-blank, at least one of the last or middle name
     * is non-blank, the number, birth date, expiry, country and sex are non-empty, and sex is not
     * "Unknown". Only the three name fields are trimmed before testing. Example: first "A", last
     * "", middle "B" passes the name part, while a first name of two spaces fails. Every edit
     * field and nextBtn must exist before this runs.
     */
    private void checkFillFields() {
        boolean isComplete = edtFirst.getText().toString().trim().length() != 0 && (edtLast.getText().toString().trim().length() != 0 || edtMid.getText().toString().trim().length() != 0) &&
                edtPassNumber.getText().toString().length() != 0 && edtBirth.getText().toString().length() != 0 && edtExpire.getText().toString().length() != 0 &&
                edtCountry.getText().toString().length() != 0 && edtSex.getText().toString().length() != 0 && !edtSex.getText().toString().equals("Unknown");
        if (isComplete) {
            nextBtn.setEnabled(true);
            // The background color follows the enabled state, so a disabled button looks inactive.
            nextBtn.setBackground(ViewUtils.getRect(getTheme().getColor("key_primaryColor"), Theme.dp(20)));
        }
        else {
            nextBtn.setEnabled(false);
            nextBtn.setBackground(ViewUtils.getRect(getTheme().getColor("key_dividerGrey"), Theme.dp(20)));
        }
    }

    /**
     * Callback for the Next button. It receives the edited passport and the document it started
     * from, which is null when setDocument was never given one.
     */
    public interface DocumentEditListener {
        void documentEdited(ConfirmDocument.ConfirmPassport passport, SubmitDocument.Document document);
    }
}

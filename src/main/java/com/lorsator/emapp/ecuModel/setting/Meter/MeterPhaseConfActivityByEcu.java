/*
 * Lets the user enter meter serial numbers for phases A, B and C and returns them to the calling
 * screen. Each field has its own SerialTextWatcher. Once the text grows past 12 characters, the
 * watcher keeps only the digits and lays them out as one 12-digit serial per line, with the cursor
 * staying among the same digits. Serials passed in through the starting intent are joined and set
 * into the fields, so they go through the same watcher. On save, parseSerialInput splits each
 * field's digits into 12-digit serials, and the activity finishes with result code 4 and the three
 * lists.
 */
package com.lorsator.emapp.ecuModel.setting.Meter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import java.util.ArrayList;

public class MeterPhaseConfActivityByEcu extends BaseActivityByEcu {
    private Button saveButton;
    private EditText phaseAEdit, phaseBEdit, phaseCEdit;
    /**
     * parseSerialInput fills these lists, and they are sent back on save. initViews replaces them
     * with the lists from the starting intent.
     */
    private ArrayList<String> phaseASerials = new ArrayList<>();
    private ArrayList<String> phaseBSerials = new ArrayList<String>();
    private ArrayList<String> phaseCSerials = new ArrayList<String>();
    private SerialTextWatcher watcherA, watcherB, watcherC;
    /**
     * Reformats one EditText. lastLength is the text length after the last handled change, and
     * comparing against it decides whether a change counts as growth. beforeTextChanged sets
     * selectionPos before each change, and setFormattedText reads it.
     */
    class SerialTextWatcher implements TextWatcher {
        int lastLength = 0;
        private int selectionPos;
        EditText editText;
        boolean isGrowing = false;
        public SerialTextWatcher(EditText editText) {
            this.editText = editText;

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Works out where the cursor should sit after the change. A pure insert (count 0)
            // moves it past the inserted text, so typing one digit at start 5 gives 6. A pure
            // delete (after 0) leaves it at start.
            int pos = start;
            if (after - count < 0) {
                if (after != 0)
                    pos += count - after;
            } else {
                if (count == 0)
                    pos += after;
                else
                    pos += after - count;
            }
            selectionPos = pos;
        }
        private void setFormattedText(StringBuffer text) {
            // setText runs onTextChanged again. lastLength already equals this length, so that
            // nested call is not growing and only records the length.
            // The cursor keeps its place among the digits: count the digits before it, then step
            // over the newline that comes before every 12th digit.
            String old = editText.getText().toString();
            int digits = 0;
            for (int i = 0; i < selectionPos && i < old.length(); i++)
                if (Character.isDigit(old.charAt(i)))
                    digits++;
            editText.setText(text.toString());
            // Worked case: with 13 digits before the cursor, the position is 13 + (13 - 1) / 12 =
            // 14, just after the first digit of the second line. With 12 digits it is 12, the end
            // of the first line.
            editText.setSelection(Math.min(digits > 0 ? digits + (digits - 1) / 12 : 0, text.length()));
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            StringBuffer newSerialBuffer = new StringBuffer();
            // Only a change that makes the text longer than lastLength can trigger reformatting.
            // Deletions fall through and just record the new length.
            isGrowing = s.length() > lastLength? true:false;
            StringBuffer digitsSbf = new StringBuffer();
            //only get digits from all inputs(ignoring newlines)
            for (int i = 0; i< s.toString().length();i++)
            {
                char c = s.toString().charAt(i);
                if (Character.isDigit(c))
                    digitsSbf.append(c);
            }
            String digits = digitsSbf.toString();
            String[] lines = s.toString().split("\n");
            boolean needFormat = false;
            // newSerialBuffer is rebuilt from the digits alone, so any other character is dropped
            // and a newline follows each block of 12. For example, 13 digits become twelve digits,
            // a newline, then one digit.
            if (isGrowing && s.length()>12) {
                for (int i = 0; i < digits.length(); i++) {
                    char c = digits.charAt(i);
                    if (i != 0 && i % 12 == 0)
                        newSerialBuffer.append("\n");
                    newSerialBuffer.append(c);
                }
                int i = 0;
                // Line lengths count every character, not just digits. The loop finds the first
                // non-empty line whose length is not a multiple of 12. If that line is longer than
                // 12, the text is reformatted. If it is 12 or shorter, it is a serial still being
                // typed and is left alone.
                for (; i < lines.length; i++) {
                    if (lines[i].length() == 0)
                        continue;
                    if (lines[i].length() % 12 == 0)
                        continue;
                    else {
                        if (lines[i].length() > 12) {
                            needFormat = true;
                        }
                        break;
                    }
                }
                // every line is empty or holds whole serial numbers only
                if (i == lines.length)
                    needFormat = true;
                // Worked case: typing a 13th digit on a single line gives a line of length 13, so
                // the text becomes 14 characters with a newline. lastLength is set to 14 before
                // setText, so the nested call sees no growth.
                if (needFormat) {
                    lastLength = newSerialBuffer.length();
                    setFormattedText(newSerialBuffer);
                    return;
                }
            }else if (isGrowing){
                // Growth that leaves the text at 12 characters or fewer returns here, before
                // lastLength is updated.
                return;
            }
            lastLength = s.length();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Returns false unless the digits of each of the three fields count to a multiple of 12, so
     * every field splits into whole 12-digit serials.
     */
    private boolean parseSerialInput(){
        // The lists are cleared first, so after a false return they stay empty.
        phaseASerials.clear();
        phaseBSerials.clear();
        phaseCSerials.clear();
        StringBuffer a, b, c;
        a = new StringBuffer();
        b = new StringBuffer();
        c = new StringBuffer();
        // Each field is reduced to its digits, which drops the newlines added by the watcher. An
        // empty field has 0 digits, passes the check and yields an empty list.
        for (int i = 0; i< phaseAEdit.getText().toString().length();i++)
        {
            char ch = phaseAEdit.getText().toString().charAt(i);
            if (Character.isDigit(ch))
                a.append(ch);
        }
        for (int i = 0; i< phaseBEdit.getText().toString().length();i++)
        {
            char ch = phaseBEdit.getText().toString().charAt(i);
            if (Character.isDigit(ch))
                b.append(ch);
        }
        for (int i = 0; i< phaseCEdit.getText().toString().length();i++)
        {
            char ch = phaseCEdit.getText().toString().charAt(i);
            if (Character.isDigit(ch))
                c.append(ch);
        }
        String digitOnlyA = a.toString();
        String digitOnlyB = b.toString();
        String digitOnlyC = c.toString();
        if (digitOnlyA.length() % 12 != 0 || digitOnlyB.length() % 12 != 0 || digitOnlyC.length() % 12 != 0)
            return false;
        // For example, 24 digits give two serials: characters 0-11 and 12-23.
        for (int i = 0; i< digitOnlyA.length()/12;i++)
            phaseASerials.add(digitOnlyA.substring(i*12, i*12 + 12));

        for (int i = 0; i< digitOnlyB.length()/12;i++)
            phaseBSerials.add(digitOnlyB.substring(i*12, i*12 + 12));

        for (int i = 0; i< digitOnlyC.length()/12;i++)
            phaseCSerials.add(digitOnlyC.substring(i*12, i*12 + 12));

        return true;

    }

    private void initViews()
    {
        saveButton = (Button) findView(R.id.btn_save);
        phaseAEdit = (EditText) findView(R.id.edittext_a);
        phaseBEdit = (EditText) findView(R.id.edittext_b);
        phaseCEdit = (EditText) findView(R.id.edittext_c);

        phaseAEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phaseAEdit.setCursorVisible(true);
            }
        });
        phaseBEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phaseBEdit.setCursorVisible(true);
            }
        });
        phaseCEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phaseCEdit.setCursorVisible(true);
            }
        });

        // The watchers are attached before the intent's serials are set below, so that text is
        // formatted too. Two joined serials make one 24-character line. That is a multiple of 12,
        // so a newline is inserted after the first serial.
        watcherA = new SerialTextWatcher(phaseAEdit);
        phaseAEdit.addTextChangedListener(watcherA);

        watcherB = new SerialTextWatcher(phaseBEdit);
        phaseBEdit.addTextChangedListener(watcherB);

        watcherC = new SerialTextWatcher(phaseCEdit);
        phaseCEdit.addTextChangedListener(watcherC);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is returned only when all three fields split into whole serials. Otherwise
                // an alert is shown and the screen stays open.
                if (parseSerialInput()) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("a", phaseASerials);
                    intent.putStringArrayListExtra("b", phaseBSerials);
                    intent.putStringArrayListExtra("c", phaseCSerials);
                    setResult(4, intent);
                    finish();
                }else{
                    showAlert(MeterPhaseConfActivityByEcu.this, com.meltato.R.string.id_not_allow);
                }
            }
        });

        // Serials from the caller are concatenated with no separator, and the watcher then splits
        // them back into lines.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()){
            phaseASerials = bundle.getStringArrayList("a");
            phaseBSerials = bundle.getStringArrayList("b");
            phaseCSerials = bundle.getStringArrayList("c");
            phaseAEdit.setText(joinSerials(phaseASerials));
            phaseBEdit.setText(joinSerials(phaseBSerials));
            phaseCEdit.setText(joinSerials(phaseCSerials));
        }
    }
    private String joinSerials(ArrayList<String> serials){
        String s = "";
        for (int i = 0; i< serials.size();i++){
            s += serials.get(i);
        }
        return s;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_meter_phase_conf);
        // initViews must run after setContentView because it looks up views in this layout.
        initViews();
    }
}

/*
 * Lets the user choose the date and time of a scheduled ride and hands both back to the screen
 * that opened it. onCreate joins the incoming DtCorrida and HrCorrida extras into one "dd/MM/yyyy
 * HH:mm" string and parses it into a Calendar that presets the date picker and the 24-hour time
 * picker; if the parse fails, the pickers show the current moment instead. Confirm writes the
 * picker values back as two strings and finishes. Cancel finishes without setting a result. Both
 * buttons play the key click first.
 */
package br.com.solbefen.leal.sigcoopclient;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Data ("dd/MM/yyyy") e hora ("HH:mm") da corrida programada: chega com DtCorrida e HrCorrida e
 * devolve os dois com RESULT_OK.
 */
public class ProgramadaActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and shared by both buttons, so each press restarts the same player.
     */
    private MediaPlayer soundTeclado;
    private DatePicker mDtCorridaView;
    private TimePicker mHrCorridaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programada);

        soundTeclado = MediaPlayer.create(this, R.raw.teclado);
        mDtCorridaView = (DatePicker) findViewById(R.id.DtCorrida);
        mHrCorridaView = (TimePicker) findViewById(R.id.HrCorrida);
        mHrCorridaView.setIs24HourView(true);

        // Starts at the current date and time and keeps that value when the parse throws; for
        // example, missing extras build the text "null null", which fails to parse.
        Calendar cal = Calendar.getInstance();
        try {
            Intent it = getIntent();
            // Locale.US fixes how the digits are read. SimpleDateFormat is lenient by default, so
            // an out-of-range field rolls over into the next unit rather than throwing.
            cal.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).parse(
                    it.getStringExtra("DtCorrida") + " " + it.getStringExtra("HrCorrida")));
        } catch (Exception e) {
        }
        // Calendar.MONTH and DatePicker both count months from 0, so the month passes through
        // unchanged. HOUR_OF_DAY gives 0–23, which matches the 24-hour view.
        mDtCorridaView.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        mHrCorridaView.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        mHrCorridaView.setCurrentMinute(cal.get(Calendar.MINUTE));

        findViewById(R.id.BtnConfirmarProgramada).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();
                Intent it = new Intent();
                // getMonth is zero-based, hence the +1, and %02d pads each part, so month index 0
                // is written as "01".
                it.putExtra("DtCorrida", String.format(Locale.US, "%02d/%02d/%04d", mDtCorridaView.getDayOfMonth(),
                        mDtCorridaView.getMonth() + 1, mDtCorridaView.getYear()));
                // Same padding as the date, for example hour 8 and minute 5 become "08:05". The
                // output matches the format read in onCreate, so the result can be passed straight
                // back in.
                it.putExtra("HrCorrida", String.format(Locale.US, "%02d:%02d", mHrCorridaView.getCurrentHour(),
                        mHrCorridaView.getCurrentMinute()));
                setResult(RESULT_OK, it);
                finish();
            }
        });

        // No setResult is called here, so the caller receives RESULT_CANCELED with no data.
        findViewById(R.id.BtnCancelarProgramada).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundTeclado.start();
                finish();
            }
        });
    }
}

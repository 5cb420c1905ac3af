/*
 * Polls the server every 30 seconds for the client's scheduled rides and raises a notification for
 * each ride that has gained a vehicle. A Runnable posted on a Handler drives the loop and starts
 * at most one OSTask at a time. The task queries Cliente and OrdemServico in the background and
 * hands back one message per new vehicle, which onPostExecute turns into notifications. The
 * mAvisadas set carries state from one poll to the next, so a ride is announced once per service
 * instance.
 */
package br.com.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import br.com.solbefen.leal.sigcoop.classe.Cliente;
import br.com.solbefen.leal.sigcoop.classe.InterfaceService;
import br.com.solbefen.leal.sigcoop.classe.OrdemServico;
import br.com.solbefen.leal.sigcoopclient.R;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acompanha as corridas programadas do cliente (pref cod_cliente) e avisa por notificação quando a
 * central manda um veículo para uma delas. ListOSProgramadaActivity o inicia de novo a cada
 * cancelamento: InterfaceService garante um só acompanhamento por vez.
 */
public class ProgramacaoServico extends Service {

    private static final String PREFS_PRIVATE = "SIGCOOPGPS";
    private static final int NOTIFICATION_PROGRAMADA_ID = 1001;
    /**
     * Poll interval in milliseconds.
     */
    private static final int INTERVALO = 30000;

    private final Handler handler = new Handler();
    // Corridas já avisadas, para não repetir o aviso
    private final Set<String> mAvisadas = new HashSet<String>();
    /**
     * Non-null while a query is running; the runnable starts no other query until onPostExecute
     * clears it.
     */
    private OSTask mOSTask = null;

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // If a query outlasts the interval, that tick is skipped but the loop keeps going: a
            // query taking 45 s misses the 30 s tick, and the next query starts at 60 s.
            if (mOSTask == null) {
                mOSTask = new OSTask();
                mOSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Reposts itself on every run, so the loop stops only through removeCallbacks in
            // onDestroy.
            handler.postDelayed(this, INTERVALO);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the start that finds no instance posts the runnable; later starts return without
        // adding a second loop.
        if (InterfaceService.getInstance() == null) {
            InterfaceService.setInstance();
            handler.post(runnable);
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the loop before clearing the instance, so a later start can post a fresh loop.
        handler.removeCallbacks(runnable);
        InterfaceService.cleanInstance();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Texto de cada veículo enviado desde a última consulta (null nas demais corridas).
     */
    private class OSTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            try {
                Cliente oCli = new Cliente(getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE).getString("cod_cliente", "-2"));
                oCli.MontarOSProgramada();
                // Any response code other than "1" yields an empty array, so nothing is announced
                // this round.
                if (!oCli.getCdResp().equals("1")) {
                    return new String[0];
                }
                JSONArray vet = oCli.getVetOS();
                // Same length as the ride list; slots for rides that are not announced stay null.
                String[] avisos = new String[vet.length()];
                for (int i = 0; i < vet.length(); i++) {
                    JSONObject obj = vet.getJSONObject(i);
                    String CdOS = obj.getString("CdOS");
                    // Rides whose CdVTR is "0" and rides already announced are passed over.
                    if (!obj.getString("CdVTR").equals("0") && !mAvisadas.contains(CdOS)) {
                        OrdemServico oOS = new OrdemServico(CdOS, obj.getString("NumOS"));
                        // The ride goes into mAvisadas only when the OrdemServico lookup answers
                        // "1", so a failed lookup is tried again on the next poll.
                        if (oOS.getCdResp().equals("1")) {
                            mAvisadas.add(CdOS);
                            avisos[i] = "O.S. " + CdOS + " Veículo: " + oOS.getTxtMarcaModelo() + " Placa: " + oOS.getTxtPlaca();
                        }
                    }
                }
                return avisos;
            } catch (Exception e) {
                // Any exception drops the round, and the next tick queries again.
                return new String[0];
            }
        }

        @Override
        protected void onPostExecute(String[] avisos) {
            // Cleared first so the next tick can start a new query.
            mOSTask = null;
            for (String aviso : avisos) {
                if (aviso != null) {
                    Notification(aviso);
                }
            }
        }
    }

    /**
     * Builds a high-priority, auto-cancelling notification with sound, vibration and red light;
     * errors while building or posting it are ignored.
     */
    private void Notification(CharSequence contentText) {
        try {
            @SuppressWarnings("deprecation")
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.nome_empresa))
                    .setContentText(contentText).setTicker("Confirmado VTR")
                    .setWhen(System.currentTimeMillis()).setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.RED, 1000, 1000).setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true).setSmallIcon(R.drawable.notychat)
                    .build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_PROGRAMADA_ID, notification);
        } catch (Exception e) {
        }
    }
}

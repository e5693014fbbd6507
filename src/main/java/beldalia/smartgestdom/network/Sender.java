package beldalia.smartgestdom.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.dao.TelegestionDao;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends one GET to employee 1's machine and reports the outcome to the handler as a string in
 * Message.obj. The codes are: "10" for status 200, "12" for any other status, "13" when the host
 * connection fails or no address could be built, "14" for a protocol error, and "15" for other
 * I/O failures.
 */
public class Sender extends AsyncTask<Void, Integer, Void> {

    private Context context;
    private String URL, type_tg, res;
    private EmployeDao employeDao;
    private TelegestionDao telegestionDao;
    private final AgendaDao agendaDao;
    private final ClientDao clientDao;
    private android.os.Handler handler;
    private Message message;
    private String machine;
    private List itineraireList;

    public Sender(Context context, String url, android.os.Handler mHandler) {
        this.context = context;
        this.URL = url;
        this.handler = mHandler;


        // The DAOs are created and opened here, on the thread that constructs the task, before
        // doInBackground runs.
        agendaDao = new AgendaDao(context);
        clientDao = new ClientDao(context);
        employeDao = new EmployeDao(context);
        telegestionDao =  new TelegestionDao(context);


        agendaDao.open();
        clientDao.open();
        employeDao.open();
        telegestionDao.open();

        if (employeDao.getE(1) != null) {
            machine = employeDao.getE(1).getMachine();
        }
        // A single Message is obtained once. Each path below sends it at most once, since one
        // Message cannot be sent twice.
        message = handler.obtainMessage();
    }


    @Override
    protected Void doInBackground(Void... params) {

        HttpParams httpParameters = new BasicHttpParams();
        // Allows 30 s to connect and 5 s of socket inactivity per read.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        URI uri = null;
        try {
            String[] path = URL.split("\\?");
            if (path.length < 2) {
                path = new String[]{path[0], ""};
            }
            String turl = "http://" + employeDao.getE(1).getMachine() + path[0] + "?" + path[1];
            uri = new URI(turl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IllegalStateException | NullPointerException t) {
            // no employee 1 stored yet: the request below has no address
            t.printStackTrace();
        }
        HttpGet httpGet = new HttpGet(uri);
        httpGet.setHeader("Accept", "application/json");

        Log.d("status", "Recupération a l'addresse 222 : " + URL);
        try {
            // envoie la requete au worker
            HttpResponse httpResponse = httpclient.execute(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                message.obj = "10";
                Log.e("SEND MSG ", " ==> 1");
                handler.sendMessage(message);

            } else {
                message.obj = "12";
                handler.sendMessage(message);
                Log.e("SEND MSG ", " ==> 2");
            }

        } catch (HttpHostConnectException e) {
            // HttpHostConnectException and ClientProtocolException both extend IOException. They
            // must stay caught before IOException, or codes 13 and 14 are never sent.
            message.obj = "13";
            handler.sendMessage(message);
            Log.e("SEND MSG ", " ==> 3");
        } catch (UnsupportedEncodingException e) {
            // This path sends nothing, so the handler receives no code.
            Log.e("SEND MSG ", " ==> 4");
        } catch (ClientProtocolException e) {
            message.obj = "14";
            handler.sendMessage(message);
            Log.e("SEND MSG ", " ==> 5");
        } catch (IOException e) {
            message.obj = "15";
            handler.sendMessage(message);
            Log.e("SEND MSG ", " ==> 6");
        } catch (NullPointerException e) {
            // no address (no machine stored, or not a valid URI): reported like a host that
            // cannot be reached, which the callers take as "check the machine setting"
            message.obj = "13";
            handler.sendMessage(message);
        }

        employeDao.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}

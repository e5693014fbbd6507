/*
 * Shows the account form, prefilled from employee row 1 when that row exists. On validation it
 * checks that all four fields are non-empty, writes them into row 1 (update if the row exists,
 * insert otherwise), and starts a Consommeur download built from the stored employee's string plus
 * "&checkout=all". The Handler from init_handler receives the download's result string. A null
 * result or one of the codes "2" to "7" shows an error toast and leaves the form open for another
 * try. Any other string is shown and closes the screen. While a request runs, showProgress hides
 * the button and shows the progress bar.
 */
package beldalia.smartgestdom.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.modeles.Employe;
import beldalia.smartgestdom.network.Consommeur;

/**
 * Configuration of the account: the web service's address and the credentials. Validating stores
 * employee row 1 and runs the full download; on success the user is back on the home screen.
 */
public class MyActivity extends Activity {

    private EditText machine, login, password, societe;
    private Button btnValider;
    private ProgressBar progres;
    private EmployeDao employeDao;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration);
        machine = (EditText) findViewById(R.id.machine);
        login = (EditText) findViewById(R.id.login);
        password = (EditText) findViewById(R.id.password);
        societe = (EditText) findViewById(R.id.societe);
        progres = (ProgressBar) findViewById(R.id.progress_config);
        btnValider = (Button) findViewById(R.id.valider);

        // The DAO is opened once here and kept in a field, because both the prefill below and
        // every later valider call read and write through it.
        employeDao = new EmployeDao(getApplicationContext());
        employeDao.open();
        // The stored account is shown again when the screen is reopened
        Employe employe = employeDao.getE(1);
        if (employe != null) {
            machine.setText(employe.getMachine());
            login.setText(employe.getLogin());
            password.setText(employe.getPassword());
            societe.setText(employe.getId_societe());
        }
        // This must run before the click listener can fire, because valider hands mHandler to
        // Consommeur and would pass null otherwise.
        init_handler();
        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valider();
            }
        });
    }

    private void valider() {
        // The loop does not stop at the first empty field, so every empty field gets its own error
        // marker before the single return.
        boolean cancel = false;
        // Each empty field is refused on itself; nothing is stored or sent
        for (EditText champ : new EditText[]{machine, login, password, societe}) {
            if (TextUtils.isEmpty(champ.getText().toString().trim())) {
                champ.setError("Ce champ est obligatoire");
                cancel = true;
            }
        }
        if (cancel) return;

        ContentValues values = new ContentValues();
        values.put("machine", machine.getText().toString().trim());
        values.put("login", login.getText().toString().trim());
        // Only the password keeps surrounding spaces exactly as typed; the other three values are
        // trimmed before they are stored.
        values.put("password", password.getText().toString());
        values.put("id_societe", societe.getText().toString().trim());
        // Row 1 holds the single account. For example, on first use getE(1) is null, so ajoutE
        // inserts with _id 1; later validations update that same row.
        if (employeDao.getE(1) != null) employeDao.modifierE(values, 1);
        else employeDao.ajoutE(values, 1);

        // The progress bar goes up before the request starts, and only the handler brings the
        // button back. Employee row 1 is re-read just after being written, so the request is built
        // from the stored values.
        showProgress(true);
        // A first download replaces whatever the tables held
        new Consommeur(getApplicationContext(), employeDao.getE(1).toString() + "&checkout=all", mHandler, false).execute();
    }

    private void init_handler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                // Progress is cleared first on every message, so the button reappears whether the
                // result is an error or a success.
                showProgress(false);
                String result = (String) inputMessage.obj;
                // A null obj reaches the user as a connection problem and leaves the screen open.
                if (result == null) {
                    Toast.makeText(getApplicationContext(), "Une erreur est survenue, Veuillez vérifier votre connexion", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Switching on a String compares by equals, so a result of "6" matches case "6"
                // whatever String object carries it.
                switch (result) {
                    case "2":
                    case "5":
                        Toast.makeText(getApplicationContext(), "UNE ERREUR EST SURVENUE,VEUILLEZ REESSAYER PLUS TARD", Toast.LENGTH_SHORT).show();
                        break;
                    case "3":
                        Toast.makeText(getApplicationContext(), "IMPOSSIBLE D'ACCEDER AU SERVICE POUR LE MOMENT", Toast.LENGTH_SHORT).show();
                        break;
                    case "4":
                        Toast.makeText(getApplicationContext(), "AUCUN ACCES AU SERVEUR", Toast.LENGTH_SHORT).show();
                        break;
                    case "6":
                        Toast.makeText(getApplicationContext(), "LOGIN OU MOT DE PASSE INCORRECT", Toast.LENGTH_SHORT).show();
                        break;
                    case "7":
                        Toast.makeText(getApplicationContext(), "HOTE INDISPONIBLE VEUILLEZ VERIFIER VOTRE CONNEXION 77", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        // The download's summary: the account works, back to the home screen
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                        // After a successful download the activity closes, and the user returns to
                        // the screen that opened it.
                        finish();
                        break;
                }
            }
        };
    }

    private void showProgress(boolean show) {
        // The two views are exclusive: show true makes the bar VISIBLE and the button GONE, and
        // false does the reverse.
        progres.setVisibility(show ? View.VISIBLE : View.GONE);
        btnValider.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}

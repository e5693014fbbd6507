package beldalia.smartgestdom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import beldalia.smartgestdom.activities.MyActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here (Robolectric), as a user would: the manifest's launcher activity
 * comes up and the activities it starts follow, each on top of the one that started it. With
 * -Dmachine=host:port (and -Dlogin, -Dpassword, -Dsociete) the configuration screen is filled in
 * and validated. The screen in front is written as a PNG to -Decran (target/ecran.png).
 * Run: mvn test -Dtest=LancementApp [-Dmachine=127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LancementApp {

    private final Deque<ActivityController<? extends Activity>> pile = new ArrayDeque<>();

    @Test
    public void lancer() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo lanceur = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        demarrer(main.setClassName(lanceur.activityInfo.packageName, lanceur.activityInfo.name));
        for (int i = 0; i < 20 && suivre(); i++) ;

        String machine = System.getProperty("machine");
        if (machine != null && pile.peek().get() instanceof MyActivity) {
            Activity config = pile.peek().get();
            ((EditText) config.findViewById(R.id.machine)).setText(machine);
            ((EditText) config.findViewById(R.id.login)).setText(System.getProperty("login", "marie"));
            ((EditText) config.findViewById(R.id.password)).setText(System.getProperty("password", "secret"));
            ((EditText) config.findViewById(R.id.societe)).setText(System.getProperty("societe", "1"));
            config.findViewById(R.id.valider).performClick();
            long fin = System.currentTimeMillis() + 15000;
            while (!config.isFinishing() && System.currentTimeMillis() < fin) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (config.isFinishing()) {
                pile.pop().pause().stop().destroy();
                pile.peek().restart().start().resume();
                for (int i = 0; i < 20 && suivre(); i++) ;
            }
        }

        Activity devant = pile.peek().get();
        System.out.println("Écran devant : " + devant.getClass().getSimpleName());
        View vue = devant.getWindow().getDecorView();
        vue.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        vue.layout(0, 0, 480, 800);
        Bitmap image = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        vue.draw(new Canvas(image));
        String fichier = System.getProperty("ecran", "target/ecran.png");
        try (OutputStream out = new FileOutputStream(fichier)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Image de l'écran : " + fichier);
    }

    private void demarrer(Intent intent) throws ClassNotFoundException {
        if (!pile.isEmpty()) pile.peek().pause();
        Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        pile.push(Robolectric.buildActivity(classe, intent).setup());
    }

    // Starts on top what the front activity asked for; a singleTop screen already in front stays
    private boolean suivre() throws ClassNotFoundException {
        Intent suivante = shadowOf(pile.peek().get()).getNextStartedActivity();
        if (suivante == null) return false;
        if (suivante.getComponent() == null) return true; // another app's screen (dialer, mail)
        if (!suivante.getComponent().getClassName().equals(pile.peek().get().getClass().getName())) demarrer(suivante);
        return true;
    }
}

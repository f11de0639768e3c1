package com.brivenor.proveloticino;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import server.Server;

/**
 * Shared by the tests: the server replacement at the address that Costanti names, a clean start
 * of the app's shared state, and waiting for the AsyncTasks that the screens start.
 */
class App {
    private static Server server;

    /** Starts the server once for the whole run, and forgets what the app keeps between screens. */
    static Server start() throws Exception {
        if (server == null) {
            server = new Server(8080);
        }
        Costanti.u = null;
        Costanti.currentLang = "it";
        Costanti.lImage.clear();
        Costanti.lCategory.clear();
        Costanti.myFragList.clear();
        return server;
    }

    /** A user that the server knows, with the password "secret", as the app keeps it. */
    static User registered(Server server, String email) {
        Costanti.postData(Costanti.urlRegistrationUser, "&email=" + Uri.encode(email) + "&password=" + Costanti.md5("secret")
                + "&firstName=Anna&lastName=Rossi&lang=it");
        User u = new User();
        u.setId((Integer) server.users.get(email).get("id"));
        u.setEmail(email);
        u.setPassword(Costanti.md5("secret"));
        u.setFirstName("Anna");
        u.setLastName("Rossi");
        u.setLang("it");
        return u;
    }

    /** A new server in place of the stopped one, which the app reaches at the same address. */
    static Server restart() throws Exception {
        return server = new Server(8080);
    }

    /** Lets the AsyncTasks started so far, and those their results start, finish on the main thread. */
    static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

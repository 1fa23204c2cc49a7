/*
 * Runs a minimal SMTP receiver inside the test JVM and checks what the server mails when a user is
 * created. listen starts one accepting thread that answers each command, gathers RCPT lines and
 * message bodies, and adds each message to a shared list; mailsOfTheAdministrator returns that
 * list for the configured port. The test notes the list size before its requests, so only mails
 * that arrive afterwards are searched.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * A CreateUser mails the administrator when its event and its task complete, or fail (the sample
 * turns mail on for them). The test listens itself on the SMTP port that the server sends to
 * (it.smtp.port).
 */
public class MailIT {

    /**
     * Set by the first listen call; later calls return the same list, whatever port they pass.
     */
    private static List<String> listening;

    /** Accepts SMTP sessions on the port and keeps the text of each message it is given (one listener for all tests). */
    static synchronized List<String> listen(int port) throws Exception {
        if (listening != null)
            return listening;
        // A copy-on-write list, so the test thread can read and join it while the receiver thread
        // adds to it.
        List<String> mails = listening = new CopyOnWriteArrayList<>();
        ServerSocket server = new ServerSocket(port);
        // Connections are served one after another on this single thread; any exception ends the
        // thread, after which no more mail is recorded.
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try (Socket s = server.accept();
                         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                         PrintWriter out = new PrintWriter(s.getOutputStream())) {
                        // The SMTP greeting, sent before any command is read.
                        out.print("220 localhost\r\n");
                        out.flush();
                        StringBuilder mail = new StringBuilder();
                        for (String line; (line = in.readLine()) != null;) {
                            String cmd = line.toUpperCase();
                            if (cmd.startsWith("DATA")) {
                                out.print("354 go on\r\n");
                                out.flush();
                                // The body ends at a line holding only a dot, and that line is not
                                // kept.
                                for (String l; (l = in.readLine()) != null && !l.equals(".");)
                                    mail.append(l).append('\n');
                                mails.add(mail.toString());
                                mail.setLength(0);
                            } else if (cmd.startsWith("QUIT")) {
                                out.print("221 bye\r\n");
                                out.flush();
                                break;
                            } else if (cmd.startsWith("RCPT")) {
                                // Kept ahead of the body, so a recorded mail starts with its RCPT
                                // TO lines.
                                mail.append(line).append('\n');
                            }
                            // Every other command, and the end of a DATA body, is answered with
                            // 250; QUIT leaves the loop before this point.
                            out.print("250 ok\r\n");
                            out.flush();
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
        // A daemon thread, so the endless accept loop does not keep the JVM running after the
        // tests.
        t.setDaemon(true);
        t.start();
        return mails;
    }

    /** Listens for mail: the mails that the sample's system manager (imadmin@example.org) is sent. */
    static List<String> mailsOfTheAdministrator() throws Exception {
        // Uses port 18025 unless the it.smtp.port system property is set; it has to match the port
        // the server sends to.
        return listen(Integer.parseInt(System.getProperty("it.smtp.port", "18025")));
    }

    @Test
    public void createUserMailsTheAdministrator() throws Exception {
        List<String> mails = mailsOfTheAdministrator();
        // Mails before this index belong to earlier requests and are left out of every search
        // below.
        int before = mails.size();
        String admin = context("imadmin", "Password01");
        String create = admin + "<w:CreateUser><w:CreateUserUserProfileTab>"
            + "<w:_pct_USER_ID_pct_>mailuser</w:_pct_USER_ID_pct_><w:_pct_PASSWORD_pct_>Secret123</w:_pct_PASSWORD_pct_>"
            + "</w:CreateUserUserProfileTab></w:CreateUser>";
        String created = call("/TEWS6/sample", create);
        assertFalse(created, created.contains("Fault"));
        String all = await("Subject: Task Create User completed", new Callable<String>() {
            public String call() throws Exception {
                // Joins the new mails with a separator line, so one contains check covers all of
                // them.
                return String.join("\n----\n", mails.subList(before, mails.size()));
            }
        });
        assertTrue(all, all.contains("RCPT TO:<imadmin@example.org>"));
        assertTrue(all, all.contains("Subject: Event CreateUserEvent completed"));
        assertTrue(all, all.contains("Subject: Task Create User completed"));
        // The body of one of the mails carries an Administrator line.
        assertTrue(all, all.contains("\nAdministrator: "));

        call("/TEWS6/sample", create); // the user id is taken: the task fails, and its mail still comes
        // Searches from the same index, so the mails of the first create are included; only the
        // invalid subject is awaited.
        String failed = await("Subject: Task Create User invalid", new Callable<String>() {
            public String call() throws Exception {
                return String.join("\n----\n", mails.subList(before, mails.size()));
            }
        });
        assertTrue(failed, failed.contains("Subject: Task Create User invalid"));
    }
}

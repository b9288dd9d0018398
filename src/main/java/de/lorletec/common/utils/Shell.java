package de.lorletec.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Socket;

public class Shell {

	private static final String TAG = "DBG.Shell";

    public static String execNoSu(String cmd){
        InputStream in = null;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            in = process.getInputStream();
            String output = readFully(in);
            process.waitFor();
            return "execNoSu\n" + output;
        } catch (IOException | InterruptedException e) {
            return e.getMessage();
        } finally {
            closeSilently(in);
        }
    }

	/**
	 * Executes su commands and writes 'exit' to the DataOutputStream in the end.
	 * A new process is created each time you call this.
	 *
	 * @param allowNoSu if set to true then we try to execute the first command with no su in execNoSu if su failed
	 * @return output, the execNoSu result or "No SU"
	 */
	public static String execSu(boolean allowNoSu, String... cmds){
		Process process = null;
		DataOutputStream out = null;
		InputStream in = null;
		try {
			process = Runtime.getRuntime().exec("su");
			out = new DataOutputStream(process.getOutputStream());

			in = process.getInputStream();
			for (String s : cmds) {
				out.writeBytes(s + "\n");
				out.flush();
			}
			out.writeBytes("exit\n");
			out.flush();

			return "\n" + readFully(in);

		} catch (Throwable se) {
			return allowNoSu ? execNoSu(cmds[0]) : "No SU";
		} finally {
			closeSilently(out, in);
		}
	}

	/**
	 * Like execSu, executes commands in su and then writes 'exit' in the DataOutputStream
	 * but we don't care about the input stream
	 *
	 * @param cmd to execute
	 * @return result
	 */
    public static boolean execSu(String cmd){
		Process process;
		DataOutputStream out = null;
        try {
            process = Runtime.getRuntime().exec("su");
            out = new DataOutputStream(process.getOutputStream());
            out.writeBytes(cmd + "\n exit\n");
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            closeSilently(out);
        }
        return true;
    }

    private static String readFully(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int numRead;
        byte[] buf = new byte[1024];
        while ((numRead = input.read(buf)) != -1) {
            baos.write(buf, 0, numRead);
        }

        return baos.toString("UTF-8");
    }

    /**
     * Like your typical 'closeQuietly', this will only close if not null and only log if an exception occurs.
     *
     * @param objects the object to close normally (socket etc. is handled) or closeable
     */
    public static void closeSilently(Object... objects) {
        for (Object obj : objects) {
            try {
                if (obj != null) {
                    if (obj instanceof Closeable) {
                        ((Closeable) obj).close();
                    }
                    else if (obj instanceof Socket) {
                        ((Socket) obj).close();
                    }
                    else if (obj instanceof DatagramSocket) {
						((DatagramSocket) obj).close();
                    }
                    else {
                        throw new RuntimeException("cannot close " + obj);
                    }
                }
            } catch (Throwable t) {
                L.e(TAG, t, "closeSilently");
            }
        }
    }

	public static boolean hasSu() {
		try {
			Process process = Runtime.getRuntime().exec("su");
			closeSilently(process.getOutputStream(), process.getInputStream(), process.getErrorStream());
			process.destroy();
			return true;

		} catch (Throwable se) {
			return false;
		}
	}
}

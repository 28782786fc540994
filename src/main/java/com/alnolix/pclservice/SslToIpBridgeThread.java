package com.alnolix.pclservice;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Copies bytes in one direction only, from a local IP socket to the SSL server thread's output
 * stream. The local streams are kept in fields and closed when run ends.
 */
public class SslToIpBridgeThread extends Thread{
    // Flux du socket Ip local
    public DataInputStream m_is = null;
    public DataOutputStream m_os = null;

    // Ip port
    private int m_port;

    // Pointeur sur le thread du serveur SSL
    public SslServerThread m_sslServerThread = null;

    /**
     * Création du Thread de pont
     * @param port port Ip local
     * @param server thread du serveur SSL
     */
    public SslToIpBridgeThread(int port, SslServerThread server)
    {
        m_port = port;
        m_sslServerThread = server;
    }

    /*
     * Thread de pont :
     * Si le socket SSL tourne, il se connecte au port Ip local (nouvelle tentative chaque seconde en cas d'échec).
     * Une fois connecté, il lance un pont qui recopie les données du socket Ip vers le socket SSL.
     * La liaison est cassée quand l'inputstream du socket Ip génère un IOException,
     * puis les flux, le socket SSL et le socket Ip sont fermés.
     */
    @Override
    public void run() {
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) START THREAD", m_sslServerThread.m_sslPort, m_port));
        Socket socket = null;
        try {
            while (true){
                if (m_sslServerThread.getSocketRunning() == true) {
                    try {
                        // Connects to the local host address on m_port. A failed attempt is
                        // retried every second, and nothing is closed in between.
                        socket = new Socket(InetAddress.getLocalHost(), m_port);
                        PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) CONNECTED", m_sslServerThread.m_sslPort, m_port));
                    } catch (IOException e) {
                        PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
                        try{
                            // An interrupt during the one-second wait is swallowed, so
                            // interrupting the thread does not stop the connection retries.
                            sleep(1000);
                        }catch(InterruptedException e2){}
                        // Nouvelle tentative de connexion, sans fermeture
                        continue;
                    }
                } else {
                    // Le socket SSL ne tourne plus : fin du thread
                    break;
                }
                int len;
                m_is = new DataInputStream(socket.getInputStream());
                m_os = new DataOutputStream(socket.getOutputStream());
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) START BRIDGE", m_sslServerThread.m_sslPort, m_port));
                while (m_sslServerThread.getSocketRunning() == true && socket != null) {
                    // Each pass reads at most 1024 bytes and forwards exactly the len bytes that
                    // were read.
                    byte[] buffer = new byte[1024];
                    // A read returning -1 at end of stream, or 0, or a missing SSL output stream,
                    // is turned into an IOException. This sends control to the shared catch, and
                    // the finally block then closes both sides.
                    if( (len = m_is.read(buffer)) <= 0 || m_sslServerThread.m_os == null){
                        // il faudra arrêter de tourner en rond si m_os est null ou si len <= 0;
                        PclService.PclLog.d("PCLSERVICELIB_2.2.01", ((m_sslServerThread.m_os == null)
                        ? getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION os == null", m_sslServerThread.m_sslPort, m_port)
                        : getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION len=%d", m_sslServerThread.m_sslPort, m_port, len)), new Object[0]);
                        throw new IOException();
                    }
                    // Ecriture des données recues par le socket Ip vers le socket SSL
                    m_sslServerThread.m_os.write(buffer, 0, len);
                }
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) STOP BRIDGE", m_sslServerThread.m_sslPort, m_port));
                // The thread exits after any bridge ends, including when the SSL side stops
                // running. It never reconnects once a bridge has run.
                break;
            }
        } catch (IOException e) {
            PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
        } finally {
            // Each close sits in its own try, so a failure on one stream does not skip closing the
            // others.
            try {
                if (m_is != null) {m_is.close();}
            } catch (IOException e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) IOException: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
            }
            try {
                if (m_os != null) {m_os.close();}
            } catch (IOException e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) Exception: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
            }
            // Closing the SSL input stream and SSL socket tears down the SSL side as well, so the
            // end of the local link also ends the SSL link.
            try {
                // On détruit aussi le pont SSL
                if (m_sslServerThread.m_is != null) {m_sslServerThread.m_is.close();}
                if (m_sslServerThread.m_sslSocket != null) {m_sslServerThread.m_sslSocket.close();}
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) Exception: ", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
            }
            try {
                if (socket != null) {socket.close();}
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) Socket closed", m_sslServerThread.m_sslPort, m_port));
            } catch (IOException e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) Exception:", m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
            }
        }
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d<->%d) STOP THREAD", m_sslServerThread.m_sslPort, m_port));
    }
}

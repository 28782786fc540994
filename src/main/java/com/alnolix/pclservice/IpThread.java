package com.alnolix.pclservice;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IpThread extends Thread {

    private final BluetoothService bluetoothService;

    // Server socket and streams
    private ServerSocket mmIpServerSocket;
    private Socket mmIpSocket;
    private InputStream mmIpInStream;           // Reads from the connected client
    private OutputStream mmIpOutStream;         // Writes to the connected client

    // Flags
    private volatile boolean mmIpRunning;                      // Set if thread is executing run()


    public IpThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream= null;
    }

    // Cleanup ip-client if still active
    private void clean() {
        // Closes the client socket, which also closes its streams, and the server socket; run()
        // calls this on exit and after a failed bind.
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", String.format("IpThread: clean"));
        if (mmIpSocket != null) {
            try {
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpServerSocket = null;
        }
    }


    /**
     * Drops the current client so run() accepts a new one on its next pass; only the output stream
     * is closed under the lock that write() uses.
     */
    private void closeIpStreams() {
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpInStream = null;
        }
        synchronized (BluetoothService.mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpOutStream = null;
            }
        }
        if (mmIpSocket != null) {
            try {
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
    }

    /**
     * Closing the server socket makes a blocked accept() throw, and closing the input stream ends
     * a blocked read(). interrupt() then breaks the sleep that follows a failed accept, which
     * leaves the loop.
     */
    public void cancel() {
        mmIpRunning = false;
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        interrupt();
    }

    @Override
    public void run() {
        byte[] mmBuffer;
        int numBytes; // bytes returned from read()
        Message msg;

        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpThread: Started");

        // Create local server socket for the PCL Service
        try {
            mmIpServerSocket = new ServerSocket();
            // Address reuse is set before bind(), where it takes effect, so the port can be bound
            // again while an earlier connection on it is still closing.
            mmIpServerSocket.setReuseAddress(true);
            mmIpServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5184));
        } catch (IOException e) {
            PclService.PclLog.w("PCLSERVICELIB_2.2.01", "IpThread: new ServerSocket failed");
            clean();
            // The latch is counted down even on failure so BluetoothThread's await() does not
            // block forever.
            bluetoothService.mLatch.countDown();
            return;
        }
        bluetoothService.mLatch.countDown();
        mmIpRunning = true;
        // Keep listening to the InputStream while connected
        while (mmIpRunning) {
            mmBuffer = new byte[8192];
            // A null client socket means none is connected, so the loop blocks in accept() for the
            // next one.
            if (mmIpSocket == null && mmIpServerSocket != null) {
                try {
                    mmIpSocket = mmIpServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    // After a failed accept, for example once cancel() has closed the server
                    // socket, it waits a second; an interrupt ends the loop.
                    try {
                        sleep(1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpThread: Interrupted");
                        break;
                    }
                }
                if (mmIpSocket != null) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpThread: Connection accepted");
                    try {
                        mmIpInStream = mmIpSocket.getInputStream();
                        mmIpOutStream = mmIpSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reads only while a client is connected; without one the loop returns to accept().
            if (mmIpInStream != null) {
                try {
                    numBytes = mmIpInStream.read(mmBuffer);
                    if (numBytes == -1) {
                        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpThread: End of stream");
                        closeIpStreams();
                        msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    } else {
                        // Send the obtained bytes to the service handler
                        msg = bluetoothService.mUpdateHandler.obtainMessage(4919, numBytes, -1, mmBuffer);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpThread: IOException(read)");
                    closeIpStreams();
                    msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
        }
        clean();
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpThread: Ended");
    }

    // Send data to the connected client
    public void write(byte[] bytes, int len) {
        // Uses the same lock as closeIpStreams(), so a write never meets a stream being closed;
        // with no client the data is dropped.
        synchronized (BluetoothService.mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(bytes, 0, len);
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpThread: write IOException");
                }
            }
        }
    }

}

/*
 * Stand-in for the robot's vision daemon, which the native listener library talks to and which
 * can't be had here. It listens for datagrams on 127.0.0.1 at the port in the environment
 * variable RVF_LISTENER_PORT (default 47321), answers the listener's start, stop, on, off and
 * request messages, and keeps each sender's subscriptions. The recogniser is not rebuilt:
 * publish() sends a detection to every sender subscribed to its type.
 */
package com.zenviza.robotvisionservice.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VisionDaemon implements AutoCloseable {
    private static final String PREFIX = "rvf;vision;";

    private final DatagramSocket socket;
    private final Thread thread;
    private final Map<SocketAddress, Set<String>> subscriptions = new HashMap<>();
    private final Set<SocketAddress> started = new HashSet<>();

    public VisionDaemon() throws IOException {
        String port = System.getenv("RVF_LISTENER_PORT");
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == null ? 47321 : Integer.parseInt(port)));
        thread = new Thread(this::serve, "VisionDaemon");
        thread.start();
    }

    /** Sends rvf;vision;event;<event> to every sender subscribed to the event's type. */
    public synchronized void publish(String event) throws IOException {
        String type = event.split(";", 2)[0];
        for (Map.Entry<SocketAddress, Set<String>> entry : subscriptions.entrySet()) {
            if (entry.getValue().contains(type)) send(entry.getKey(), PREFIX + "event;" + event);
        }
    }

    /** How many senders are subscribed to a type. */
    public synchronized int subscribers(String type) {
        int count = 0;
        for (Set<String> types : subscriptions.values()) {
            if (types.contains(type)) count++;
        }
        return count;
    }

    @Override
    public void close() throws InterruptedException {
        socket.close();
        thread.join();
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                answer(packet.getSocketAddress(), new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The socket was closed, or a sender went away.
            }
        }
    }

    private synchronized void answer(SocketAddress sender, String message) throws IOException {
        String[] f = message.split(";", -1);
        String command = message.startsWith(PREFIX) && f.length > 3 ? f[2] : "";
        if (command.equals("start") && f.length == 4) {
            started.add(sender);
            send(sender, PREFIX + "started;");
        } else if (command.equals("stop") && f.length == 4) {
            started.remove(sender);
            send(sender, PREFIX + "stoped;");
        } else if ((command.equals("on") || command.equals("off")) && f.length == 5 && !f[3].isEmpty()) {
            Set<String> types = subscriptions.computeIfAbsent(sender, s -> new HashSet<>());
            if (command.equals("on")) types.add(f[3]); else types.remove(f[3]);
            send(sender, PREFIX + "ok;" + command + ";" + f[3] + ";");
        } else if (command.equals("request") && f.length == 5) {
            send(sender, PREFIX + "respond;" + f[3] + ";" + (started.contains(sender) ? "started;" : "stoped;"));
        } else {
            send(sender, PREFIX + "error;" + message);
        }
    }

    private void send(SocketAddress to, String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }
}

package unnamed;

import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final class ConnectionAcceptor implements Runnable {
	private RaopServer server;
	
	ConnectionAcceptor(RaopServer server) {
		this.server = server;
	}
	
	@Override
	public final void run() {
		Thread me = Thread.currentThread();
		// Runs until interrupted; a SocketException also interrupts this thread to end the loop.
		while (!me.isInterrupted()) {
			Socket client = null;
			try {
				client = server.serverSocket.accept();
				synchronized (server.clientSockets) {
					// Client sockets are recorded under their own monitor so they can be closed
					// elsewhere.
					server.clientSockets.add(client);
				}
				
				AppLog.info("RAOPServer", "Accepted connection from " + client);
				new Thread(new ClientSession(server, client)).start();
			} catch (SocketTimeoutException e) {
			} catch (SocketException e) {
				// A message containing "closed" means the server socket was shut on purpose, so it
				// is not logged; a null message would throw here.
				if (!e.getMessage().contains("closed"))
					AppLog.logException("RAOPServer", "Server thread error", e);
				me.interrupt();
			} catch (Exception e) {
				AppLog.logException("RAOPServer", "Server thread error", e);
			}
		}
	}
}

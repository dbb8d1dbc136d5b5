/*
 * A stand-in for the radio station's server, which can't be had here. It serves what the app
 * asks of the station, on this machine only:
 *   /radio.pls  the station's playlist, naming its stream;
 *   /stream     the stream: a 440 Hz tone as WAV (8 kHz, 8-bit mono, 64 kbps), made here and
 *               sent at its play rate;
 *   /7.html     the Shoutcast status page: currentlisteners,streamstatus,peaklisteners,
 *               maxlisteners,uniquelisteners,bitrate,songtitle, from this server's own state
 *               (listeners are the stream requests in progress, unique ones by address).
 *
 * Run: java stubs/StationServer.java [port]   (the app's station list expects port 8765)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer
{
	static final String STATION = "Creflo Dollar Radio";
	static final String SONG = "Tone 440 Hz";
	static final int SAMPLE_RATE = 8000;
	static final int SECONDS = 10;
	static final int MAX_LISTENERS = 32;

	static final AtomicInteger listeners = new AtomicInteger();
	static final AtomicInteger peakListeners = new AtomicInteger();
	static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		byte[] wav = tone();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/radio.pls", exchange -> {
			String host = exchange.getRequestHeaders().getFirst("Host");
			String stream = "http://" + (host != null ? host : "localhost:" + port) + "/stream";
			send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=" + STATION
				+ "\nLength1=-1\nVersion=2\n");
		});
		server.createContext("/7.html", exchange -> send(exchange, "text/html", "<html><body>" + listeners.get() + ",1,"
			+ peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + SAMPLE_RATE * 8 / 1000 + ","
			+ SONG + "</body></html>"));
		server.createContext("/stream", exchange -> stream(exchange, wav));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Station server on http://localhost:" + port + "/radio.pls");
	}

	static void send(HttpExchange exchange, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * Sends the WAV a second of sound at a time, so a listener stays counted while it plays.
	 */
	static void stream(HttpExchange exchange, byte[] wav) throws IOException
	{
		uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		try (OutputStream out = exchange.getResponseBody())
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", STATION);
			exchange.sendResponseHeaders(200, wav.length);
			out.write(wav, 0, 44);
			for (int offset = 44; offset < wav.length; offset += SAMPLE_RATE)
			{
				out.write(wav, offset, Math.min(SAMPLE_RATE, wav.length - offset));
				out.flush();
				Thread.sleep(1000L);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			listeners.decrementAndGet();
		}
	}

	/**
	 * A WAV file: 44-byte header, then unsigned 8-bit samples of a 440 Hz sine.
	 */
	static byte[] tone()
	{
		int samples = SAMPLE_RATE * SECONDS;
		byte[] wav = new byte[44 + samples];
		String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
		int[] tagOffsets = {0, 8, 12, 36};
		for (int i = 0; i < tags.length; i++)
		{
			System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, wav, tagOffsets[i], 4);
		}
		putInt(wav, 4, 36 + samples);
		putInt(wav, 16, 16);
		putInt(wav, 20, 1 | 1 << 16);
		putInt(wav, 24, SAMPLE_RATE);
		putInt(wav, 28, SAMPLE_RATE);
		putInt(wav, 32, 1 | 8 << 16);
		putInt(wav, 40, samples);
		for (int i = 0; i < samples; i++)
		{
			wav[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
		}
		return wav;
	}

	static void putInt(byte[] bytes, int offset, int value)
	{
		for (int i = 0; i < 4; i++)
		{
			bytes[offset + i] = (byte) (value >> 8 * i);
		}
	}
}

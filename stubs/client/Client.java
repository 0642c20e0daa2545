/*
 * Stand-in for the game client that both launchers download and start. It prints what it was
 * started with - the JVM's input arguments (the launcher's -D properties and the manifest's
 * javaOpts), its program arguments, and SANGUINE_DISCORD_TOKEN when that is set - then reads
 * one line from standard input and exits with that number (0 for an empty line or end of
 * input), so that typing 77 makes launcher 001 restart.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

public final class Client
{
	public static void main(String[] args) throws IOException
	{
		for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			System.out.println("[client] jvm " + a);
		}
		for (String a : args)
		{
			System.out.println("[client] arg " + a);
		}
		String token = System.getenv("SANGUINE_DISCORD_TOKEN");
		if (token != null)
		{
			System.out.println("[client] SANGUINE_DISCORD_TOKEN=" + token);
		}
		System.out.println("[client] exit code? (Enter for 0, 77 restarts under launcher 001)");
		String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
		System.exit(line == null || line.isBlank() ? 0 : Integer.parseInt(line.trim()));
	}
}

package cis5550.flame;

import cis5550.kvs.KVSClient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts a job in the plain stand-in for Flame: in place of a Flame server, the first argument
 * names the folder that holds the key-value store's tables.
 * Usage: FlameSubmit <kvs folder> <jarFile> <className> [job arguments...]
 */
public class FlameSubmit {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Syntax: FlameSubmit <kvs folder> <jarFile> <className> [job arguments...]");
            System.exit(1);
        }
        Files.createDirectories(new File(args[0]).toPath());
        FlameContext context = new FlameContext(new KVSClient(args[0]));
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()}, FlameSubmit.class.getClassLoader());
        Method run = loader.loadClass(args[2]).getMethod("run", FlameContext.class, String[].class);
        try {
            run.invoke(null, context, Arrays.copyOfRange(args, 3, args.length));
        }
        catch (InvocationTargetException e) {
            System.out.print(context.getOutput());
            e.getCause().printStackTrace();
            System.exit(1);
        }
        String output = context.getOutput();
        System.out.print(output);
        if (!output.endsWith("\n")) System.out.println();
    }
}

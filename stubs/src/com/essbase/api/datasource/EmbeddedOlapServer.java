// Stand-in (stubs/) for the OLAP server: it runs in process, over $ARBORPATH.
//   $ARBORPATH/users.properties             user=password, for sign-on
//   $ARBORPATH/app/<app>/app.properties     storage=MULTIDIMENSIONAL or AGGREGATE, loadable=true or false
//   $ARBORPATH/app/<app>/<cube>/cells.txt   a cell a line: <level> <member>:<member>... <value>
// Load states and the server's up state live in this object, not on disk.
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EmbeddedOlapServer implements IEssOlapServer {
    private final File appRoot;
    private final Set<String> loaded = new HashSet<>();
    private boolean connected = true;

    private EmbeddedOlapServer(File arborPath) {
        appRoot = new File(arborPath, "app");
    }

    /** Accepts a user whose password matches the users file, or any non-empty token. */
    public static IEssOlapServer signOn(String user, String password, boolean isToken, String userAs,
            String provider, String server) throws EssException {
        // This stub ignores userAs, provider and server and checks users.properties in-process,
        // whereas the real API signs on to the named server through the given provider.
        File arborPath = new File(String.valueOf(System.getenv("ARBORPATH")));
        Properties users = load(new File(arborPath, "users.properties"));
        boolean accepted = isToken ? password != null && !password.isEmpty()
                : user != null && password != null && password.equals(users.getProperty(user));
        if (!accepted) {
            throw new EssException("Sign-on refused for " + (isToken ? "the token" : "user " + user));
        }
        return new EmbeddedOlapServer(arborPath);
    }

    public boolean isConnected() {
        return connected;
    }

    public IEssMaxlSession openMaxlSession(String sessionName) throws EssException {
        checkConnected();
        return new IEssMaxlSession() {
            private boolean open = true;

            public void execute(String statement) throws EssException {
                checkConnected();
                String maxl = statement.trim().replaceAll("\\s+", " ").toLowerCase();
                if (!open) {
                    throw new EssException("MaxL session is closed");
                } else if (maxl.equals("alter system load application all")) {
                    for (App app : apps()) {
                        app.start();
                    }
                } else if (maxl.equals("alter system shutdown")) {
                    // In this stub, shutdown only flips a flag in this object, whereas the real
                    // statement stops the server.
                    connected = false;
                } else {
                    // Only the two statements above run here, whereas the real server accepts the
                    // full MaxL language.
                    throw new EssException("Unsupported MaxL statement: " + statement);
                }
            }

            public void close() {
                open = false;
            }
        };
    }

    public IEssIterator getApplications() throws EssException {
        return iterator(apps());
    }

    public IEssOlapApplication getApplication(String name) throws EssException {
        checkConnected();
        File dir = new File(appRoot, name);
        if (!dir.isDirectory()) {
            throw new EssException("Application " + name + " does not exist");
        }
        return new App(dir);
    }

    private List<App> apps() throws EssException {
        checkConnected();
        List<App> apps = new ArrayList<>();
        for (File dir : folders(appRoot)) {
            apps.add(new App(dir));
        }
        return apps;
    }

    private void checkConnected() throws EssException {
        if (!connected) {
            throw new EssException("The server is shut down");
        }
    }

    private static Properties load(File file) throws EssException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new EssException("Cannot read " + file + ": " + e.getMessage());
        }
        return properties;
    }

    private static List<File> folders(File parent) {
        File[] dirs = parent.listFiles(File::isDirectory);
        List<File> list = dirs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dirs));
        list.sort(null);
        return list;
    }

    private static IEssIterator iterator(List<?> items) {
        return new IEssIterator() {
            public int getCount() {
                return items.size();
            }

            public Object getAt(int index) {
                return items.get(index);
            }
        };
    }

    private class App implements IEssOlapApplication {
        private final File dir;
        private final Properties settings;

        App(File dir) throws EssException {
            this.dir = dir;
            settings = load(new File(dir, "app.properties"));
        }

        public String getName() {
            return dir.getName();
        }

        public EEssDataStorageType getDataStorageType() {
            return EEssDataStorageType.valueOf(settings.getProperty("storage"));
        }

        public void start() {
            if (Boolean.parseBoolean(settings.getProperty("loadable"))) {
                loaded.add(getName());
            }
        }

        public EEssLoadStatus getAppLoadStatus() {
            return loaded.contains(getName()) ? EEssLoadStatus.LOADED : EEssLoadStatus.NOT_LOADED;
        }

        public IEssIterator getCubes() {
            List<Cube> cubes = new ArrayList<>();
            for (File cubeDir : folders(dir)) {
                cubes.add(new Cube(cubeDir));
            }
            return iterator(cubes);
        }

        public IEssCube getCube(String name) throws EssException {
            File cubeDir = new File(dir, name);
            if (!cubeDir.isDirectory()) {
                throw new EssException("Cube " + getName() + "." + name + " does not exist");
            }
            return new Cube(cubeDir);
        }
    }

    private static class Cube implements IEssCube {
        private final File dir;
        private List<String> invalidHeaders = new ArrayList<>();

        Cube(File dir) {
            this.dir = dir;
        }

        public String getName() {
            return dir.getName();
        }

        /** A header is the level (digits) and the members (names joined by ':'), then one value. */
        public void locateInvalidBlockHeaders() throws EssException {
            invalidHeaders = cells(cell -> cell.length != 3 || !cell[0].matches("\\d+")
                    || !cell[1].matches("[^:]+(:[^:]+)*"));
        }

        public void getInvalidBlockHeaders(String file) throws EssException {
            write(file, invalidHeaders);
        }

        public void validateCube(String file) throws EssException {
            write(file, cells(cell -> !cell[cell.length - 1].matches("[-+]?\\d+(\\.\\d+)?")));
        }

        public void exportData(String file, EEssDataLevel level, boolean allData) throws EssException {
            // This stub ignores level and allData and always writes the level-0 lines, whereas the
            // real export follows the requested level.
            write(file, cells(cell -> cell[0].equals("0")));
        }

        public void archiveDatabase(String file, String password, boolean overwrite) throws EssException {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                for (File f : dir.listFiles(File::isFile)) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    Files.copy(f.toPath(), zip);
                }
            } catch (IOException e) {
                throw new EssException("Cannot archive " + dir + " to " + file + ": " + e.getMessage());
            }
        }

        public void clearActive() {
            invalidHeaders = new ArrayList<>();
        }

        private List<String> cells(Predicate<String[]> filter) throws EssException {
            try {
                return Files.readAllLines(new File(dir, "cells.txt").toPath()).stream()
                        .filter(line -> !line.isBlank() && filter.test(line.trim().split("\\s+")))
                        .collect(Collectors.toList());
            } catch (IOException e) {
                throw new EssException("Cannot read the cells of " + dir + ": " + e.getMessage());
            }
        }

        private static void write(String file, List<String> lines) throws EssException {
            try {
                Files.write(Paths.get(file), lines);
            } catch (IOException e) {
                throw new EssException("Cannot write " + file + ": " + e.getMessage());
            }
        }
    }
}

/*
 * Shadows Robolectric's libcore Linux so that rename becomes an atomic host move and directories
 * can be opened, fsynced and closed through FileChannel.
 */
package androidhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in for the device's file calls, which Robolectric leaves out: rename really renames,
 * and a directory can be opened, fsynced and closed. Other files keep ShadowLinux's behaviour.
 * Registered for every run in robolectric.properties.
 */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowDeviceLinux extends ShadowLinux {
    private static final Map<FileDescriptor, FileChannel> DIRECTORIES = new ConcurrentHashMap<>();

    @RealObject
    private Linux realLinux;

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            // Every host failure is reported as EIO here, whereas the device returns the real
            // errno for each call.
            throw new ErrnoException("rename", OsConstants.EIO, error);
        }
    }

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).isDirectory()) {
            return super.open(path, flags, mode);
        }
        try {
            FileDescriptor descriptor = new FileDescriptor();
            DIRECTORIES.put(descriptor, FileChannel.open(Paths.get(path), StandardOpenOption.READ));
            return descriptor;
        } catch (IOException error) {
            throw new ErrnoException("open", OsConstants.EIO, error);
        }
    }

    @Implementation
    protected void fsync(FileDescriptor descriptor) throws ErrnoException {
        FileChannel directory = DIRECTORIES.get(descriptor);
        if (directory == null) {
            reflector(LinuxReflector.class, realLinux).fsync(descriptor);
            return;
        }
        try {
            directory.force(true);
        } catch (IOException error) {
            throw new ErrnoException("fsync", OsConstants.EIO, error);
        }
    }

    @Implementation
    protected void close(FileDescriptor descriptor) throws ErrnoException {
        FileChannel directory = DIRECTORIES.remove(descriptor);
        if (directory == null) {
            reflector(LinuxReflector.class, realLinux).close(descriptor);
            return;
        }
        try {
            directory.close();
        } catch (IOException error) {
            throw new ErrnoException("close", OsConstants.EIO, error);
        }
    }

    @ForType(Linux.class)
    interface LinuxReflector {
        @Direct
        void fsync(FileDescriptor descriptor) throws ErrnoException;

        @Direct
        void close(FileDescriptor descriptor) throws ErrnoException;
    }
}

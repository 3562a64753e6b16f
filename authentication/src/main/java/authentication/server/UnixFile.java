package authentication.server;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * A File that can change the Unix owner and mode of a path, as the key files
 * of local logins need.
 */
class UnixFile extends File
{
  UnixFile(String path)
  {
    super(path);
  }

  /**
   * Makes the user the owner of the path; returns 0 on failure.
   */
  int setOwner(String path, String user)
  {
    try
    {
      Files.setOwner(Paths.get(path),
        FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(user));
      return 1;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Sets the permission bits of the path, given as a mode such as 0600;
   * returns 0 on failure.
   */
  int setPermission(String path, int mode)
  {
    // PosixFilePermission lists the nine bits from owner read (0400) to others execute (01)
    Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
    for (PosixFilePermission p : PosixFilePermission.values())
    {
      if ((mode & (0400 >> p.ordinal())) != 0)
      {
        permissions.add(p);
      }
    }
    try
    {
      Files.setPosixFilePermissions(Paths.get(path), permissions);
      return 1;
    }
    catch (Exception e)
    {
      return 0;
    }
  }
}

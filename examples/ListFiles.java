import com.torrazo.utilities.AltCmdLineToolBase;
import com.torrazo.utilities.AltFileTraverser;
import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.PathUtils;

import java.io.File;
import java.io.IOException;

/**
 * The library's example: a command-line tool built on AltCmdLineToolBase. Its switches are
 * described in ListFiles.properties beside it. It lists the files under a directory that match a
 * glob pattern, relative to that directory.
 */
public class ListFiles extends AltCmdLineToolBase {
   enum Switches {
      E_DIR, E_PATTERN,
   }

   public static void main(String[] argv) {
      AltSystem.exit(new ListFiles().runTheTool(argv));
   }

   @Override
   protected int act() {
      String dir = getSwitchDirectory(Switches.E_DIR);
      try {
         for (File file : AltFileTraverser.searchDirectory(dir + getSwitch(Switches.E_PATTERN))) {
            println(PathUtils.convertToRelativePath(file.getPath(), dir, true));
         }
      } catch (IOException e) {
         println(e.getMessage());
         return EReturnCode.USER_ERROR.getValue();
      }
      return EReturnCode.SUCCESSFUL.getValue();
   }
}

package com.valrinex.faspmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes a bash stand-in for the ascp program into a folder. It logs its arguments and credential
 * variables to "args", connects to the management port given with -M, sends INIT and SESSION under
 * the user string given with -u, then runs the given script body. In the body, m TYPE "Field: value"...
 * sends a management message and next reads one message (logged to "received") into $msg, with its
 * lines joined by ';'.
 */
public final class FakeAscp {

	private static final String PRELUDE = "#!/usr/bin/env bash\n"
			+ "d=$(dirname \"$0\")\n"
			+ "echo \"$@ token=$ASPERA_SCP_TOKEN pass=$ASPERA_SCP_PASS\" >> \"$d/args\"\n"
			+ "while [ $# -gt 0 ]; do case $1 in -M) p=${2#s};; -u) u=$2;; esac; shift; done\n"
			+ "exec 3<>/dev/tcp/127.0.0.1/$p\n"
			+ "m() { t=$1; shift; { printf 'FASPMGR 2\\nType: %s\\nUserStr: %s\\n' $t \"$u\"; "
			+ "for f in \"$@\"; do printf '%s\\n' \"$f\"; done; printf '\\n'; } >&3; }\n"
			+ "next() { msg=; while IFS= read -r l <&3; do [ -z \"$l\" ] && break; msg=\"$msg$l;\"; done; "
			+ "[ -n \"$msg\" ] || exit 1; echo \"$msg\" >> \"$d/received\"; }\n"
			+ "m INIT\n"
			+ "m SESSION 'SessionId: s1'\n";

	private FakeAscp() {
	}

	public static String write(File dir, String body) throws IOException {
		File script = new File(dir, "ascp");
		Files.write(script.toPath(), (PRELUDE + body + "\n").getBytes("UTF-8"));
		script.setExecutable(true);
		return script.getPath();
	}

	/** The content of a log file of the fake, or "" when it was not written. */
	public static String log(File dir, String name) throws IOException {
		File file = new File(dir, name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}
}

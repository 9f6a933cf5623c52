#!/usr/bin/env bash
# Starts the program on this Linux machine as a Windows host stand-in (see ../shared/HOSTS.md and README.md):
# tp.os=windows, the TouchPortalLib2 stand-in library, the command stand-ins of stubs/bin first on PATH, and a
# working folder (default target/host, or TP_HOST_DIR) that holds APPDATA, the home folder (HOME, with a null audio
# output), the preferences, the Windows shell's "open" (stubs/xdg) and the Windows helper stand-in
# app/TouchPortalServices.exe. TP_JAVA_OPTS adds JVM options (e.g. those of stubs/web).
# Arguments go to the program (-m: start minimized). Runs under Xvfb when no display is set, with the Windows
# taskbar's notification area stood in for by trayer (Debian package), when it is installed.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a -s "-screen 0 1600x1000x24" "$0" "$@"; fi
host=${TP_HOST_DIR:-$root/target/host}
mkdir -p "$host/appdata" "$host/home" "$host/app"
ln -sf "$root/stubs/windows/TouchPortalServices.exe" "$host/app/TouchPortalServices.exe"
[ -f "$root/stubs/native/libTouchPortalLib2.so" ] || "$root/stubs/native/build.sh"
(cd "$root" && mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
cp=$(cat "$root/target/classpath.txt")
fx=$(tr ':' '\n' < "$root/target/classpath.txt" | grep '/org/openjfx/' | paste -sd:)
# No StreamElements OBS.Live here: a folder under its pipe's name makes the program find it closed.
mkdir -p "$host/\\\\\\\\.\\\\pipe\\\\StreamElementsObsLiveControllerServer"
run=(java ${TP_JAVA_OPTS:-} -Dtp.os=windows -Duser.home="$host/home" -Djava.util.prefs.userRoot="$host/prefs"
  -Djava.library.path="$root/stubs/native" --module-path "$fx"
  --add-modules javafx.controls,javafx.web,javafx.media,javafx.swing
  -cp "$root/target/classes:$cp" app.core.MainJavaFXApp "$@")
# No speakers here: an ALSA default device of type null stands in for the audio output of the program's JavaFX media.
printf '%s\n' '# Stands in for an audio output (written by stubs/start-windows-host.sh): sound goes nowhere.' \
  'pcm.!default { type null }' > "$host/home/.asoundrc"
# The Windows shell's "open" of a file or folder: stubs/xdg (copied, as GTK writes beside it) records it in $TP_STUB_LOG.
cp -r "$root/stubs/xdg" "$host/"
cd "$host"
export XAUTHORITY="${XAUTHORITY:-$HOME/.Xauthority}" HOME="$host/home" \
  XDG_DATA_HOME="$host/xdg/data" XDG_CONFIG_HOME="$host/xdg/config"
export APPDATA="$host/appdata" windir="$root/stubs/bin" PATH="$root/stubs/bin:$PATH" TP_STUB_LOG="${TP_STUB_LOG:-$host/stub-calls.log}"
if command -v trayer >/dev/null; then trayer >/dev/null 2>&1 & fi
exec "${run[@]}"

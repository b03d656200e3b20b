#!/bin/sh
# Starts the backup server stand-in, then the MIDlet in the MicroEmulator phone window.
# Settings (environment):
#   RUN_DIR   folder of this run (default ./run): server data, the phone's PIM data, memory card and RMS;
#             seeded from ./example on first use
#   PORT      server port (default: the PORT of Backup.jad)
#   HEADLESS  1 runs the phone without a window (org.microemu.app.Headless)
set -e
cd "$(dirname "$0")"
RUN=${RUN_DIR:-run}
PORT=${PORT:-$(sed -n 's/^PORT: *//p' Backup.jad | tr -d '\r')}
[ -f target/classpath.txt ] && [ target/classes/Backup.class -nt src/main/java/Backup.java ] ||
  mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
if [ ! -d "$RUN" ]; then
  mkdir -p "$RUN" && cp -r example/. "$RUN"/
fi
mkdir -p "$RUN/server" "$RUN/pim" "$RUN/home/.microemulator/filesystem/root1"
# the JAD the phone reads, pointed at this run's port
sed "s/^PORT:.*/PORT: $PORT/" Backup.jad > "$RUN/Backup.jad"
java -cp "$CP" backupserver.BackupServer --port "$PORT" --data "$RUN/server" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
MAIN=org.microemu.app.Main
[ "$HEADLESS" = 1 ] && MAIN="-Djava.awt.headless=true org.microemu.app.Headless"
java -Duser.home="$RUN/home" -Dpim.dir="$RUN/pim" -cp "$CP" $MAIN \
  --rms file --impl org.microemu.cldc.file.FileSystem --impl javax.microedition.pim.PIMStandIn \
  --appclassloader system --propertiesjad "$RUN/Backup.jad" Backup

#!/usr/bin/env bash
# Starts the program with what it needs from stubs/: the SCC and VCC databases created and loaded with the
# sample data, GreenMail (SMTP 3025, POP3 3110, IMAP 3143, POP3S 3995, IMAPS 993) with the certificate for
# 127.0.0.1 in stubs/tls that the program trusts (its REST API on 8025), the HTTP stand-in (8099), then the program (8080). Ctrl-C stops all.
set -e
cd "$(dirname "$0")/.."
RUN=.run; mkdir -p $RUN
JAR=emailproxy/target/emailproxy-1.0.0-SNAPSHOT.jar
[ -f $JAR ] || mvn -B -q -DskipTests install
[ -f $RUN/stubs.cp ] || mvn -B -q -pl stubs dependency:build-classpath -Dmdep.outputFile=$PWD/$RUN/stubs.cp
[ -f $RUN/greenmail-standalone-2.1.13.jar ] || mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.13 -DoutputDirectory=$RUN
for f in emailproxy/src/main/resources/db/scc.sql emailproxy/src/main/resources/db/vcc.sql stubs/sample-data.sql; do
  mariadb -uroot -h127.0.0.1 < $f
done
USERS=pop3@example.com:secret,imap@example.com:secret,pop3s@example.com:secret,imaps@example.com:secret
USERS=$USERS,oldexchange@example.com:secret,exchange@example.com:secret,ew@example.com:secret
USERS=$USERS,oauth-imaps@example.com:imaps-access-2,oauth-pop3s@example.com:pop3s-access-1
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=8025 -Dgreenmail.smtp.port=3025 -Dgreenmail.pop3.port=3110 -Dgreenmail.imap.port=3143 \
  -Dgreenmail.pop3s.port=3995 -Dgreenmail.imaps.port=993 -Dgreenmail.users=$USERS -Dgreenmail.users.login=email \
  -Dgreenmail.tls.keystore.file=stubs/tls/greenmail.p12 -Dgreenmail.tls.keystore.password=changeit -Dgreenmail.tls.key.password=changeit \
  -jar $RUN/greenmail-standalone-2.1.13.jar > $RUN/greenmail.log 2>&1 &
java -cp stubs/target/classes:$(cat $RUN/stubs.cp) com.syratec.stubs.StandInServer 8099 stubs/stand-in-data.json > $RUN/standin.log 2>&1 &
java -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -jar $JAR "$@"

#!/usr/bin/env bash
# Builds the agent and starts it in Tomcat 9 (target/apache-tomcat-9.0.98) beside the gateway stand-in.
set -e
cd "$(dirname "$0")"
TOMCAT=target/apache-tomcat-9.0.98
mvn -B -q package -DskipTests
if [ ! -d "$TOMCAT" ]; then
    mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory=target
    tar xzf target/tomcat-9.0.98.tar.gz -C target
    cp src/main/conf/asi-gateway-agent.xml "$TOMCAT/lib/"
    sed -i '/autoDeploy="true">/a\        <Valve className="com.solnotor.gatewayagent.session.SessionValve" gatewayUrl="http://localhost:8090/" jmxrmiUrl="service:jmx:rmi:///jndi/rmi://localhost:9999/jmxrmi"/>' "$TOMCAT/conf/server.xml"
fi
cp target/asi-gateway-agent-1.0.0.jar "$TOMCAT/lib/"
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$TOMCAT/lib"
JMX_PASSWORD="${JMX_PASSWORD:-$(od -An -N8 -tx1 /dev/urandom | tr -d ' \n')}"
(umask 077 && echo "admin $JMX_PASSWORD" > "$TOMCAT/lib/jmxremote.password")
echo "JMX at service:jmx:rmi:///jndi/rmi://localhost:9999/jmxrmi: user admin, password $JMX_PASSWORD"
java -cp target/classes stubs/GatewayStub.java 8090 stubs/sessions &
trap "kill $!" EXIT
CATALINA_OPTS="-Djava.rmi.server.hostname=localhost" "$TOMCAT/bin/catalina.sh" run

#!/bin/sh
# The sample node's CMS: starts the stand-in CMS program (stubs/), passing the agent's arguments.
exec java -cp "/work/main/target/classes:/work/main/target/lib/*" com.torvevia.cms.StandInCMS "$@"

#!/bin/sh
# The sample node's CMS: starts the stand-in CMS program (stubs/), passing the agent's arguments.
exec java -cp "@ROOT@/target/classes:@ROOT@/target/lib/*" com.torvevia.cms.StandInCMS "$@"

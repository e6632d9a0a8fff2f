#!/bin/sh
# A sample server (stand-in): says how it was started, then runs until it is killed.
echo "started with: $* SAMPLE_HOME=$SAMPLE_HOME"
while true; do
    echo "alive at $(date +%T)"
    sleep 2
done

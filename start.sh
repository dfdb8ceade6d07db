#!/usr/bin/env bash
# The start: builds, starts the stand-ins (the phone in its own network namespace at 10.77.0.2, the tile
# server, the radio and the web photo listing on loopback), launches StartActivity under Robolectric on a
# car-sized landscape screen through a tour of its screens and then for the given seconds more (default 20), and leaves screenshots, the app's log and
# the stand-ins' logs in target/start/. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
run_for=${1:-20}
mvn -q -B test-compile
out=target/start; rm -rf "$out"; mkdir -p "$out"
cp=target/test-classes:target/classes
pids=()
cleanup() { kill "${pids[@]}" 2>/dev/null || true; ip netns del carphone 2>/dev/null || true; ip link del carveth0 2>/dev/null || true; }
trap cleanup EXIT
cleanup
ip netns add carphone
ip link add carveth0 type veth peer name carveth1
ip link set carveth1 netns carphone
ip addr add 10.77.0.1/24 dev carveth0 && ip link set carveth0 up
ip netns exec carphone ip addr add 10.77.0.2/24 dev carveth1
ip netns exec carphone ip link set carveth1 up
ip netns exec carphone ip link set lo up
ip netns exec carphone java -cp "$cp" stubs.PhoneStandIn --bind 10.77.0.2 --port 8765 --pin 4321 < /dev/null > "$out/phone.log" 2>&1 & pids+=($!)
java -cp "$cp" stubs.TileServer 8770 > "$out/tiles.log" 2>&1 & pids+=($!)
java -cp "$cp" stubs.RadioStandIn --port 8771 > "$out/radio.log" 2>&1 & pids+=($!)
java -cp "$cp" stubs.PhotoListStandIn --port 8772 > "$out/photolist.log" 2>&1 & pids+=($!)
sleep 2
mvn -B surefire:test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds="$run_for" \
  -Dstart.phone=10.77.0.2 -Dstart.pin=4321 -Dstart.tiles='http://127.0.0.1:8770/{z}/{x}/{y}.png' \
  -Dstart.radio=http://127.0.0.1:8771 -Dstart.photos=http://127.0.0.1:8772/gallery/ > "$out/app.log" 2>&1 || true
grep -E "Tests run:|NOTIFICATION" "$out/app.log" | tail -5
ls "$out"

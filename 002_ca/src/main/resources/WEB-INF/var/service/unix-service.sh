#!/bin/sh
# [header]

# [variables]

PIDFILE=/var/run/$NAME.pid

if [ -n "$DEBUG" ]; then
	set -x
fi

running() {
	[ -f "$PIDFILE" ] && kill -0 `cat "$PIDFILE"` 2>/dev/null
}

case "$1" in
	start)
		if running; then
			echo "$NAME is already running"
			exit 0
		fi
		mkdir -p "`dirname "$LOG"`" "`dirname "$LOG_ERR"`"
		cd "$HOME" || exit 1
		$SUDO "$JAVA" $JVM_ARGS $MAIN $ARGS >> "$LOG" 2>> "$LOG_ERR" < /dev/null &
		echo $! > "$PIDFILE"
		echo "Started $NAME"
		;;
	stop)
		if running; then
			kill `cat "$PIDFILE"`
			while running; do
				sleep 1
			done
			echo "Stopped $NAME"
		else
			echo "$NAME is not running"
		fi
		rm -f "$PIDFILE"
		;;
	status)
		if running; then
			echo "$NAME is running"
		else
			echo "$NAME is not running"
		fi
		;;
	*)
		echo "Usage: $0 {start|stop|status}"
		exit 1
		;;
esac
exit 0

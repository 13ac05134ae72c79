#!/usr/bin/env bash
# Starts Debian's RabbitMQ broker (the push channel the app consumes) unless it already answers on 5672.
up() { (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; }
up && exit 0
rabbitmq-server -detached >/dev/null 2>&1 || true
for _ in $(seq 60); do up && exit 0; sleep 1; done
echo "RabbitMQ did not start" >&2; exit 1

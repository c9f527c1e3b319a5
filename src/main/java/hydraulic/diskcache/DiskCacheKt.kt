package hydraulic.diskcache

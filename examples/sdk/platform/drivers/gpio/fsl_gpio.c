#include "fsl_gpio.h"
